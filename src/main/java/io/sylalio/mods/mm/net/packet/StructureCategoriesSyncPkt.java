/*
 * Carries the server's full map of structure ids to category names to clients, which pass it to
 * StructureCategories.receive on the main thread. Entries are written as a count, then id and name
 * pairs, with each name capped at StructureCategories.MAX_NAME. StructureCategoryEditPkt sends
 * this packet after any edit that set reports as applied.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.tool.StructureCategories;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/// Server → client: every structure's gallery category, on login and after each edit.
public record StructureCategoriesSyncPkt(Map<ResourceLocation, String> categories) implements CustomPacketPayload {
    public static final Type<StructureCategoriesSyncPkt> TYPE = new Type<>(Ref.id("structure_categories_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StructureCategoriesSyncPkt> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            buf.writeVarInt(pkt.categories.size());
            pkt.categories.forEach((id, category) -> {
                buf.writeResourceLocation(id);
                // A name longer than MAX_NAME fails on encode, and the reader applies the same
                // cap.
                buf.writeUtf(category, StructureCategories.MAX_NAME);
            });
        },
        buf -> {
            int count = buf.readVarInt();
            // A negative count or one over MAX_ENTRIES fails decoding before any entry is read,
            // which bounds the map's size.
            if (count < 0 || count > StructureCategories.MAX_ENTRIES) {
                throw new IllegalArgumentException("Invalid structure category count");
            }
            // LinkedHashMap keeps the order in which the server wrote the entries.
            Map<ResourceLocation, String> categories = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                categories.put(buf.readResourceLocation(), buf.readUtf(StructureCategories.MAX_NAME));
            }
            return new StructureCategoriesSyncPkt(categories);
        });

    public static void handle(StructureCategoriesSyncPkt pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> StructureCategories.receive(pkt.categories));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
