/*
 * Ships each structure's JSON config from the server to clients; of() builds the map from
 * StructureModel values. Each entry is written as its id and the JSON's text. The client parses
 * the text back into a JsonObject, and StructureManager.receive loads the map on the main thread.
 */
package io.sylalio.mods.mm.net.packet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.structure.StructureModel;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: every structure's JSON as the data packs have it; the client reads it into
 * {@code StructureManager.CLIENT} the same way the server read the files.
 */
public record StructureSyncPkt(Map<ResourceLocation, JsonObject> structures) implements CustomPacketPayload {
    public static final Type<StructureSyncPkt> TYPE = new Type<>(Ref.id("structure_sync"));
    /** Cap on one structure's JSON length. */
    public static final int MAX_CHARS = 256 * 1024;
    public static final StreamCodec<RegistryFriendlyByteBuf, StructureSyncPkt> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            buf.writeVarInt(pkt.structures.size());
            pkt.structures.forEach((id, json) -> {
                buf.writeResourceLocation(id);
                buf.writeUtf(json.toString(), MAX_CHARS);
            });
        },
        buf -> {
            int count = buf.readVarInt();
            Map<ResourceLocation, JsonObject> structures = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                // Each string must parse as a JSON object; getAsJsonObject throws for any other
                // JSON, which fails the whole packet.
                structures.put(buf.readResourceLocation(), JsonParser.parseString(buf.readUtf(MAX_CHARS)).getAsJsonObject());
            }
            return new StructureSyncPkt(structures);
        });

    /** The payload for the given structures. */
    public static StructureSyncPkt of(Collection<StructureModel> models) {
        // If two models share an id, the later one overwrites the earlier; LinkedHashMap keeps the
        // first insertion order.
        Map<ResourceLocation, JsonObject> structures = new LinkedHashMap<>();
        for (StructureModel model : models) {
            structures.put(model.id(), model.config());
        }
        return new StructureSyncPkt(structures);
    }

    public static void handle(StructureSyncPkt pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> StructureManager.receive(pkt.structures));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
