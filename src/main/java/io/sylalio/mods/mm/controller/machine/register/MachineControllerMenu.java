/*
 * Builds a controller's screen menu on both sides and keeps the client's copy of the controller's
 * runs and blocked reasons current. The server builds the menu through a menu provider. The client
 * builds it through type(), which reads the controller's position from the opening buffer and
 * looks up the block entity in its own level. On the server, broadcastChanges builds a processes
 * packet from the controller each time it runs. It sends that packet to the player only when it
 * differs from the one sent before, so an unchanged machine sends nothing.
 */
package io.sylalio.mods.mm.controller.machine.register;

import io.sylalio.mods.mm.net.packet.ProcessesSyncPkt;
import io.sylalio.mods.mm.recipe.RecipeBlockReason;
import io.sylalio.mods.mm.setup.MMRegisters;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * A machine's controller screen: no slots; the server sends the machine's runs and blocked reasons to
 * the player who has it open whenever they change.
 */
public class MachineControllerMenu extends AbstractContainerMenu {
    private final MachineControllerBlockEntity be;
    private final Player player;
    /**
     * Null until the first send; a built packet never equals null, so the first broadcastChanges
     * call always sends.
     */
    @Nullable
    private ProcessesSyncPkt lastSent;
    /** What the server last sent, on the client. */
    @Getter
    @Setter
    private List<ProcessesSyncPkt.Run> runs = List.of();
    /**
     * Starts empty, so the screen shows no reason until the server has sent one.
     */
    @Getter
    @Setter
    private List<RecipeBlockReason> blockReasons = List.of();

    public MachineControllerMenu(int windowId, Inventory inventory, MachineControllerBlockEntity be) {
        super(MMRegisters.CONTROLLER_MENU.get(), windowId);
        this.be = be;
        this.player = inventory.player;
    }

    public static MenuType<MachineControllerMenu> type() {
        return IMenuTypeExtension.create((windowId, inv, buf) -> {
            BlockPos pos = buf.readBlockPos();
            // The block entity found at the sent position is cast to a controller, so the client
            // menu reads the client-side controller object.
            return new MachineControllerMenu(windowId, inv, (MachineControllerBlockEntity) inv.player.level().getBlockEntity(pos));
        });
    }

    /**
     * Returns the same object as getController, typed as ControllerAccess.
     */
    public ControllerAccess getBe() {
        return be;
    }

    public MachineControllerBlockEntity getController() {
        return be;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Only the server menu holds a ServerPlayer; the client menu stops here.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        ProcessesSyncPkt pkt = ProcessesSyncPkt.of(be);
        // Packet equality decides the send: a tick with the same runs and reasons as lastSent
        // sends nothing.
        if (!pkt.equals(lastSent)) {
            lastSent = pkt;
            PacketDistributor.sendToPlayer(serverPlayer, pkt);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so a shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = be.getBlockPos();
        // 64 is 8 squared, measured from the block's centre: a player 8.1 blocks away has the
        // screen closed.
        return !be.isRemoved() && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
}
