/*
 * Registers four in-game key mappings on the mod bus and, after each client tick on the game bus,
 * turns their queued presses into packets for the server. The tick handler takes one snapshot per
 * tick: whether a player exists with no screen open, which hand holds the multiblock tool or the
 * linker, and the position of a machine controller under the crosshair. It then drains each
 * mapping's click queue against that snapshot, so presses made while the item isn't held are used
 * up rather than kept for later.
 */
package io.sylalio.mods.mm.client.tool;

import com.mojang.blaze3d.platform.InputConstants;

import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlock;
import io.sylalio.mods.mm.net.packet.AssemblyPkt;
import io.sylalio.mods.mm.net.packet.CycleLinkerModePkt;
import io.sylalio.mods.mm.net.packet.ToolBuildPkt;
import io.sylalio.mods.mm.net.packet.ToolDismantlePkt;
import io.sylalio.mods.mm.net.packet.ToolRotatePkt;
import io.sylalio.mods.mm.setup.MMRegisters;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The multiblock tool's keys (build, or assemble around the controller under the crosshair; rotate;
 * dismantle the machine under the crosshair) and the linker's mode key, each sent for the hand holding
 * the item while no screen is open.
 */
@EventBusSubscriber(modid = "mm", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ToolKeys {
    /** Default keys by GLFW key code: B, R, N and M. */
    public static final KeyMapping BUILD = key("build", 66);
    public static final KeyMapping ROTATE = key("rotate", 82);
    public static final KeyMapping DISMANTLE = key("dismantle", 78);
    public static final KeyMapping LINKER_MODE = key("linker_mode", 77);

    private ToolKeys() {
    }

    private static KeyMapping key(String name, int keyCode) {
        // The translation key is "key.mm." plus the name, so "build" gives "key.mm.build"; all
        // four share the "key.categories.mm" group in the controls list.
        return new KeyMapping("key.mm." + name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, keyCode, "key.categories.mm");
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        List.of(BUILD, ROTATE, DISMANTLE, LINKER_MODE).forEach(event::register);
    }

    /** Tick events fire on the game bus, as FxKeys.Presses. */
    @EventBusSubscriber(modid = "mm", value = Dist.CLIENT)
    public static final class Presses {
        private Presses() {
        }

        /** Every queued press is drained; one without the item in hand or with a screen open does nothing. */
        @SubscribeEvent
        public static void onTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // Checking the player for null here guards every later use of mc.player, since the
            // hand and controller lookups only run when free is true.
            boolean free = mc.player != null && mc.screen == null;
            InteractionHand tool = free ? hand(mc.player, MMRegisters.MULTIBLOCK_TOOL.get()) : null;
            InteractionHand linker = free ? hand(mc.player, MMRegisters.LINKER.get()) : null;
            // Short-circuiting on free keeps mc.level from being read without a player. Aiming at
            // a controller turns a build press into an AssemblyPkt for that position; aiming at
            // air or any other block sends a plain ToolBuildPkt.
            BlockPos controller = free && mc.hitResult instanceof BlockHitResult hit
                && mc.level.getBlockState(hit.getBlockPos()).getBlock() instanceof MachineControllerBlock ? hit.getBlockPos() : null;
            // Each queued press sends its own packet, so three presses in one tick send three.
            while (BUILD.consumeClick()) {
                if (tool != null) PacketDistributor.sendToServer(controller != null ? new AssemblyPkt(tool, controller) : new ToolBuildPkt(tool));
            }
            while (ROTATE.consumeClick()) {
                if (tool != null) PacketDistributor.sendToServer(new ToolRotatePkt(tool, 1));
            }
            while (DISMANTLE.consumeClick()) {
                // Dismantling needs both the tool in hand and a controller under the crosshair; a
                // press missing either is dropped.
                if (tool != null && controller != null) PacketDistributor.sendToServer(new ToolDismantlePkt(tool, controller));
            }
            while (LINKER_MODE.consumeClick()) {
                if (linker != null) PacketDistributor.sendToServer(new CycleLinkerModePkt(linker));
            }
        }

        @Nullable
        private static InteractionHand hand(Player player, Item item) {
            // The main hand is checked first, so when both hands hold the item the main hand is
            // the one sent.
            for (InteractionHand hand : InteractionHand.values()) {
                if (player.getItemInHand(hand).is(item)) return hand;
            }
            return null;
        }
    }
}
