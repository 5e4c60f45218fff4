/*
 * Holds the structure attachment types and picks one for each "attachments" entry of a structure
 * file; StructureManager.parse calls parse once per entry.
 */
package io.sylalio.mods.mm.structure.attachment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.structure.attachment.visuals.VisualsStructureAttachmentType;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The attachment types by id; an entry goes to the first registered type that claims it. */
public final class MMStructureAttachmentRegistry {
    /**
     * Insertion order is the order in which types are asked; registering an id again replaces its
     * type but keeps its place.
     */
    private static final Map<ResourceLocation, MMStructureAttachmentType> TYPES = new LinkedHashMap<>();

    static {
        register(Ref.StructureAttachments.VISUALS, new VisualsStructureAttachmentType());
    }

    private MMStructureAttachmentRegistry() {
    }

    public static void register(ResourceLocation id, MMStructureAttachmentType type) {
        TYPES.put(id, type);
    }

    public static StructureAttachment parse(JsonObject json) {
        for (MMStructureAttachmentType type : TYPES.values()) {
            if (type.identify(json)) {
                return type.parse(json);
            }
        }
        // An entry that no type identifies fails the parse, and with it the whole structure, which
        // StructureManager's load then logs and skips.
        throw new JsonParseException("Unknown structure attachment: " + json);
    }
}
