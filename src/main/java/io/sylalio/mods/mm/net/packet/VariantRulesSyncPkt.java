/*
 * Sends the variant rule set from server to client as one JSON string. encode falls back to "[]"
 * when the text is too long, and decode reads with the same limit. handle swaps the text into
 * VariantRules.CLIENT on the main thread.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.builder.structure.variant.VariantRules;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the variant rule set as JSON, applied to {@code VariantRules.CLIENT}.
 */
public record VariantRulesSyncPkt(String json) implements CustomPacketPayload {
    public static final Type<VariantRulesSyncPkt> TYPE = new Type<>(Ref.id("variant_rules_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VariantRulesSyncPkt> STREAM_CODEC =
        StreamCodec.of((buf, pkt) -> encode(pkt, buf), VariantRulesSyncPkt::decode);

    /** Cap on the JSON length; longer rule sets are sent as an empty list. */
    public static final int MAX_CHARS = 256 * 1024;

    public static void encode(VariantRulesSyncPkt pkt, FriendlyByteBuf buf) {
        // A JSON string longer than 256 × 1024 characters is replaced whole by "[]", never cut
        // short, so the client never receives truncated JSON.
        buf.writeUtf(pkt.json.length() > MAX_CHARS ? "[]" : pkt.json, MAX_CHARS);
    }

    /**
     * Reading with the same MAX_CHARS limit matches what encode allows.
     */
    public static VariantRulesSyncPkt decode(FriendlyByteBuf buf) {
        return new VariantRulesSyncPkt(buf.readUtf(MAX_CHARS));
    }

    public static void handle(VariantRulesSyncPkt pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> VariantRules.CLIENT.replace(pkt.json));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
