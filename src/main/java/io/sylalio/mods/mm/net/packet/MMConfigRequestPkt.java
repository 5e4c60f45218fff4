package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/// A client asks for the server's common config; the server answers the sender with MMConfigSyncPkt.
public record MMConfigRequestPkt() implements CustomPacketPayload {
    public static final Type<MMConfigRequestPkt> TYPE = new Type<>(Ref.id("config_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MMConfigRequestPkt> STREAM_CODEC =
        StreamCodec.unit(new MMConfigRequestPkt());

    public static void handle(MMConfigRequestPkt packet, IPayloadContext ctx) {
        // Any player may read the values; only edits need an operator.
        ctx.enqueueWork(() -> ctx.reply(MMConfigSyncPkt.current()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
