/*
 * Carries a player's model-display choice for a machine controller to the server and applies it
 * only when the sender still has that controller's menu open. The handler runs on the main thread
 * and finds the controller through openController, which ToggleRedstoneModePkt shares. It parses
 * the sent name and sets the display only when both lookups succeed.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerMenu;
import io.sylalio.mods.mm.controller.machine.register.ModelDisplay;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/** A player's choice of how the machine whose controller screen they have open shows its model ({@link ModelDisplay}'s name). */
public record ControllerSettingsPkt(BlockPos pos, String modelDisplay) implements CustomPacketPayload {
    public static final Type<ControllerSettingsPkt> TYPE = new Type<>(Ref.id("controller_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ControllerSettingsPkt> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            buf.writeBlockPos(pkt.pos);
            // The name is written and read with a 16-character cap, so a longer name fails on
            // encode, and a longer incoming string fails on decode.
            buf.writeUtf(pkt.modelDisplay, 16);
        },
        buf -> new ControllerSettingsPkt(buf.readBlockPos(), buf.readUtf(16)));

    public static void handle(ControllerSettingsPkt pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            MachineControllerBlockEntity be = openController(ctx, pkt.pos);
            ModelDisplay display = ModelDisplay.parse(pkt.modelDisplay);
            // A null from either lookup, such as a closed menu or an unparsed name, leaves the
            // setting unchanged.
            if (be != null && display != null) {
                be.setModelDisplay(display);
            }
        });
    }

    /** The controller at pos, if the sender has its screen open. */
    @Nullable
    static MachineControllerBlockEntity openController(IPayloadContext ctx, BlockPos pos) {
        // All four checks must hold: the sender is a server player, their open menu is a
        // controller menu, that menu is still valid for them, and its controller sits at the sent
        // position. The last check keeps a packet from steering any controller other than the one
        // on screen.
        if (ctx.player() instanceof ServerPlayer sender && sender.containerMenu instanceof MachineControllerMenu menu
            && menu.stillValid(sender) && menu.getController().getBlockPos().equals(pos)) {
            return menu.getController();
        }
        return null;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
