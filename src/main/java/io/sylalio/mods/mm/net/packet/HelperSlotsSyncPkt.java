/*
 * Sends the whole helper rule map from the server to clients, which hand it to
 * HelperSlotOverrides.receive. Each rule is written as its id, its keys joined into one string,
 * and its helper count shifted up by one.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.structure.HelperSlotOverrides;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/// Snapshot of all helper rule overrides, sent to clients.
public record HelperSlotsSyncPkt(Map<ResourceLocation, HelperSlotOverrides.Rule> rules)
    implements CustomPacketPayload {
    public static final Type<HelperSlotsSyncPkt> TYPE = new Type<>(Ref.id("helper_slots_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HelperSlotsSyncPkt> STREAM_CODEC =
        StreamCodec.of((buf, pkt) -> encode(pkt, buf), HelperSlotsSyncPkt::decode);

    public static void encode(HelperSlotsSyncPkt packet, RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(packet.rules.size());
        packet.rules.forEach((id, rule) -> {
            buf.writeResourceLocation(id);
            // The keys are joined into one string capped at 256 characters; writeUtf fails the
            // encode for anything longer, and decode reads with the same cap.
            buf.writeUtf(HelperSlotOverrides.keysString(rule.keys()), 256);
            // The count is shifted by one so that -1 goes out as varint 0, one byte instead of
            // five, and decode subtracts the one back. For example, 3 is sent as 4 and read as 3.
            buf.writeVarInt(rule.maxHelpers() + 1);
        });
    }

    public static HelperSlotsSyncPkt decode(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // A count outside 0..MAX_RULES is rejected before any map is built.
        if (count < 0 || count > HelperSlotOverrides.MAX_RULES) {
            throw new IllegalArgumentException("Invalid helper rule count");
        }
        Map<ResourceLocation, HelperSlotOverrides.Rule> rules = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            var id = buf.readResourceLocation();
            // Rebuilds the key set from the string's characters, so a repeated character
            // collapses: aab gives a and b.
            Set<Character> keys = new LinkedHashSet<>();
            for (char key : buf.readUtf(256).toCharArray()) {
                keys.add(key);
            }
            // A repeated structure id overwrites its earlier entry, so the last one read wins.
            rules.put(id, new HelperSlotOverrides.Rule(keys, buf.readVarInt() - 1));
        }
        // Map.copyOf yields an unmodifiable map whose iteration order is unspecified, so the
        // insertion order kept by the LinkedHashMap is not passed on.
        return new HelperSlotsSyncPkt(Map.copyOf(rules));
    }

    public static void handle(HelperSlotsSyncPkt packet, IPayloadContext ctx) {
        // The rules are handed to the client store on the main thread, not on the network thread
        // that decoded them.
        ctx.enqueueWork(() -> HelperSlotOverrides.receive(packet.rules));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
