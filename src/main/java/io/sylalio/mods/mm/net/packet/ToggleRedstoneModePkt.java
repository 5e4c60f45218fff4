/*
 * Asks the server to step a controller's redstone mode. The handler reuses
 * ControllerSettingsPkt.openController, so the step happens only when the sender has that
 * controller's menu open at the given position. Only the position is sent; the block entity
 * chooses the next mode.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A player steps the redstone mode of the machine whose controller screen they have open. */
public record ToggleRedstoneModePkt(BlockPos pos) implements CustomPacketPayload {
    public static final Type<ToggleRedstoneModePkt> TYPE = new Type<>(Ref.id("toggle_redstone_mode"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleRedstoneModePkt> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> buf.writeBlockPos(pkt.pos), buf -> new ToggleRedstoneModePkt(buf.readBlockPos()));

    public static void handle(ToggleRedstoneModePkt pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A null result means one of the open-menu checks failed, and the packet is dropped.
            MachineControllerBlockEntity be = ControllerSettingsPkt.openController(ctx, pkt.pos);
            if (be != null) {
                be.cycleRedstoneMode();
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
