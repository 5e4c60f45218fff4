package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.config.MMConfig;
import io.sylalio.mods.mm.config.MMConfigSetup;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/// An operator sets one common config value, named by its path in the file (e.g. "tool.energyCapacity"),
/// from its text. The server checks, saves and broadcasts the new values.
public record MMConfigEditPkt(String path, String value) implements CustomPacketPayload {
    public static final Type<MMConfigEditPkt> TYPE = new Type<>(Ref.id("config_edit"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MMConfigEditPkt> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            buf.writeUtf(pkt.path);
            buf.writeUtf(pkt.value);
        },
        buf -> new MMConfigEditPkt(buf.readUtf(), buf.readUtf()));

    public static void handle(MMConfigEditPkt packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.player() instanceof ServerPlayer p ? p : null;
            // Only players with permission level 2 may edit; everyone else is dropped without a reply.
            if (sender == null || !sender.hasPermissions(2)) {
                return;
            }
            if (!MMConfigSetup.COMMON.set(packet.path, packet.value)) {
                Ref.LOG.warn("Refused config edit {} = '{}'", packet.path, packet.value);
                // The sender's screen goes back to the values the server kept.
                ctx.reply(MMConfigSyncPkt.current());
                return;
            }
            MMConfigSetup.COMMON_SPEC.save();
            MMConfig.refresh();
            PacketDistributor.sendToAllPlayers(MMConfigSyncPkt.current());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
