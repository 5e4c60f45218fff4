/*
 * Sends a text component to the client, which shows it on the action bar above the hotbar. The
 * codec is the vanilla component codec mapped to and from this record.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: how the tool's last action went (built, what is missing, in the way...), shown over the hotbar. */
public record ToolHudPkt(Component message) implements CustomPacketPayload {
    public static final Type<ToolHudPkt> TYPE = new Type<>(Ref.id("tool_hud"));
    /**
     * The wire format is exactly the component's own encoding, with no other fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToolHudPkt> STREAM_CODEC =
        ComponentSerialization.STREAM_CODEC.map(ToolHudPkt::new, ToolHudPkt::message);

    public static void handle(ToolHudPkt pkt, IPayloadContext ctx) {
        // The true flag puts the message on the action bar rather than in chat.
        ctx.enqueueWork(() -> ctx.player().displayClientMessage(pkt.message, true));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
