/*
 * Carries one helper slot override edit from a client to the server: an action, a structure id, a
 * key character and a number. The server applies it only for a player with permission level 2 who
 * has a MultiblockToolMenu open. When apply reports true, the server sends the full override
 * snapshot to every player as HelperSlotsSyncPkt.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.structure.HelperSlotOverrides;
import io.sylalio.mods.mm.tool.MultiblockToolMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/// Server-side edit of helper slot overrides, broadcast to all players on change.
public record HelperSlotEditPkt(HelperSlotOverrides.Action action,
                                ResourceLocation structure,
                                char key,
                                int value) implements CustomPacketPayload {
    public static final Type<HelperSlotEditPkt> TYPE = new Type<>(Ref.id("helper_slot_edit"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HelperSlotEditPkt> STREAM_CODEC =
        StreamCodec.of((buf, pkt) -> encode(pkt, buf), HelperSlotEditPkt::decode);

    /**
     * The field order here must match the reading order in decode. The enum is written by ordinal,
     * so both sides need the same constant order in Action.
     */
    public static void encode(HelperSlotEditPkt packet, RegistryFriendlyByteBuf buf) {
        buf.writeEnum(packet.action);
        buf.writeResourceLocation(packet.structure);
        buf.writeChar(packet.key);
        buf.writeInt(packet.value);
    }

    public static HelperSlotEditPkt decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads happen in the same
        // order encode wrote them.
        return new HelperSlotEditPkt(buf.readEnum(HelperSlotOverrides.Action.class), buf.readResourceLocation(),
            buf.readChar(), buf.readInt());
    }

    public static void handle(HelperSlotEditPkt packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A context player that is not a ServerPlayer becomes null and is dropped by the check
            // below. So is a player lacking permission level 2 or without the tool menu open.
            ServerPlayer sender = ctx.player() instanceof ServerPlayer p ? p : null;
            if (sender == null || !sender.hasPermissions(2) || !(sender.containerMenu instanceof MultiblockToolMenu)) {
                return;
            }
            var overrides = HelperSlotOverrides.get(sender.getServer());
            if (overrides.apply(packet.action, packet.structure, packet.key, packet.value)) {
                PacketDistributor.sendToAllPlayers(new HelperSlotsSyncPkt(overrides.snapshot()));
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
