/*
 * Sends one change from a port's config panel to the server. The handler runs on the main thread
 * and checks that the sender has that port's menu open at the sent position. It then dispatches
 * the action to the port's storage. value is the priority for PRIORITY and a flag for LOCK, and
 * DUMP ignores it.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.common.AbstractPortMenu;
import io.sylalio.mods.mm.port.common.ILockablePortStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A player's change to a port's config panel: set its priority, lock or unlock it, or dump it. The
 * server applies it only for the port whose menu the player has open.
 */
public record PortConfigPkt(BlockPos pos, Action action, int value) implements CustomPacketPayload {
    public static final Type<PortConfigPkt> TYPE = new Type<>(Ref.id("port_config"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PortConfigPkt> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            buf.writeBlockPos(pkt.pos);
            buf.writeEnum(pkt.action);
            // The value goes as a full 4-byte int, so negative priorities travel unchanged.
            buf.writeInt(pkt.value);
        },
        buf -> new PortConfigPkt(buf.readBlockPos(), buf.readEnum(Action.class), buf.readInt()));

    public static void handle(PortConfigPkt pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The packet is dropped unless the sender's port menu is still valid and belongs to
            // the block at the sent position.
            if (!(ctx.player() instanceof ServerPlayer sender)
                || !(sender.containerMenu instanceof AbstractPortMenu<?> menu) || !menu.stillValid(sender)
                || !menu.getBlockEntity().getBlockPos().equals(pkt.pos)) {
                return;
            }
            IPortStorage storage = menu.getBlockEntity().getStorage();
            switch (pkt.action) {
                case PRIORITY -> storage.setPriority(pkt.value);
                case LOCK -> {
                    // Locking and dumping apply only to storages that implement
                    // ILockablePortStorage; on any other storage these actions do nothing.
                    if (storage instanceof ILockablePortStorage lockable) {
                        // Any nonzero value locks, e.g. 1 or -3, and 0 unlocks.
                        lockable.setLocked(pkt.value != 0);
                    }
                }
                case DUMP -> {
                    if (storage instanceof ILockablePortStorage lockable) {
                        lockable.dump();
                    }
                }
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Actions travel by ordinal through writeEnum, so client and server must list these constants
     * in the same order.
     */
    public enum Action {
        PRIORITY,
        LOCK,
        DUMP
    }
}
