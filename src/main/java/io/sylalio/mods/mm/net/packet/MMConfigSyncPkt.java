package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.client.gui.MMConfigScreen;
import io.sylalio.mods.mm.config.MMConfigSetup;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/// The server's common config values by their path in the file, sent to clients. The client shows them;
/// its own config file is left as it is.
public record MMConfigSyncPkt(Map<String, String> values) implements CustomPacketPayload {
    public static final Type<MMConfigSyncPkt> TYPE = new Type<>(Ref.id("config_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MMConfigSyncPkt> STREAM_CODEC =
        StreamCodec.of((buf, pkt) -> encode(pkt, buf), MMConfigSyncPkt::decode);

    /** The server's values now. */
    public static MMConfigSyncPkt current() {
        return new MMConfigSyncPkt(MMConfigSetup.COMMON.texts());
    }

    public static void encode(MMConfigSyncPkt packet, RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(packet.values.size());
        packet.values.forEach((path, value) -> {
            buf.writeUtf(path);
            buf.writeUtf(value);
        });
    }

    public static MMConfigSyncPkt decode(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // A count outside 0..256 is rejected before any map is built.
        if (count < 0 || count > 256) {
            throw new IllegalArgumentException("Invalid config value count");
        }
        // Kept in the server's order, which the screen lists them in.
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            values.put(buf.readUtf(), buf.readUtf());
        }
        return new MMConfigSyncPkt(values);
    }

    public static void handle(MMConfigSyncPkt packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> MMConfigScreen.receive(packet.values));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
