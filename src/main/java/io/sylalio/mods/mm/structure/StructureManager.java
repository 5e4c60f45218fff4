package io.sylalio.mods.mm.structure;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.piece.StructurePieceSetupMetadata;
import io.sylalio.mods.mm.piece.modifier.StructurePieceModifier;
import io.sylalio.mods.mm.structure.attachment.MMStructureAttachmentRegistry;
import io.sylalio.mods.mm.structure.attachment.StructureAttachment;
import io.sylalio.mods.mm.structure.layout.StructureLayout;
import io.sylalio.mods.mm.structure.layout.StructureLayoutPiece;
import io.sylalio.mods.mm.util.ParserUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.Nullable;

/**
 * The machine structures the data packs define, by id: {@code data/<ns>/mm/structures/<path>.json}
 * is structure {@code <ns>:<path>}, read again on every reload. Clients get them from the server
 * ({@code StructureSyncPkt}) into {@link #CLIENT}.
 */
public final class StructureManager extends SimpleJsonResourceReloadListener {
    public static final Map<ResourceLocation, StructureModel> STRUCTURES = new LinkedHashMap<>();
    /** The structures the server sent to this client. */
    public static final Map<ResourceLocation, StructureModel> CLIENT = new LinkedHashMap<>();

    public StructureManager() {
        super(new Gson(), "mm/structures");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resourceManager, ProfilerFiller profiler) {
        load(files, STRUCTURES);
        Ref.LOG.info("Loaded {} structures", STRUCTURES.size());
    }

    /** Replaces the client's structures with the JSON the server sent. */
    public static void receive(Map<ResourceLocation, JsonObject> files) {
        load(files, CLIENT);
    }

    /** A structure on the calling side. */
    @Nullable
    public static StructureModel get(ResourceLocation id, boolean clientSide) {
        return (clientSide ? CLIENT : STRUCTURES).get(id);
    }

    /** Clears the map and fills it; a file that fails to read is logged and left out. */
    private static void load(Map<ResourceLocation, ? extends JsonElement> files, Map<ResourceLocation, StructureModel> into) {
        into.clear();
        new TreeMap<>(files).forEach((id, json) -> {
            try {
                into.put(id, parse(id, json.getAsJsonObject()));
            } catch (RuntimeException e) {
                Ref.LOG.error("Skipping structure {}: {}", id, e.getMessage());
            }
        });
    }

    /**
     * {@code {"name": "Smelter", "controller": block id, "layout": [...], "keys": {...}, "maxHelpers": n,
     * "attachments": [...], "boosts": [...]}}; its attachments and piece modifiers are checked against it.
     */
    public static StructureModel parse(ResourceLocation id, JsonObject json) {
        Component name = Component.literal(json.has("name") ? json.get("name").getAsString() : id.toString());
        ResourceLocation controller = ParserUtils.parseId(json, "controller");
        StructureLayout layout = StructureLayout.parse(json);
        List<StructureAttachment> attachments = new ArrayList<>();
        if (json.has("attachments")) {
            for (JsonElement element : json.getAsJsonArray("attachments")) {
                attachments.add(MMStructureAttachmentRegistry.parse(element.getAsJsonObject()));
            }
        }
        StructureModel model = new StructureModel(id, name, controller, layout, List.copyOf(attachments),
            StructureBoost.parseAll(json), json);
        StructurePieceSetupMetadata meta = new StructurePieceSetupMetadata(id, model);
        for (StructureLayoutPiece piece : layout.getPieces().values()) {
            for (StructurePieceModifier modifier : piece.modifiers()) {
                modifier.validateSetup(meta, piece.piece().createBlocksSupplier().get());
            }
        }
        for (StructureAttachment attachment : attachments) {
            attachment.validate(meta);
        }
        return model;
    }
}
