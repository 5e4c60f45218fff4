/*
 * Keeps piece modifier types in registration order and gives each JSON entry to the first type
 * whose identify accepts it. When two types claim the same entry, the one registered earlier wins.
 */
package io.sylalio.mods.mm.piece.modifier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The piece modifier types by id; an entry goes to the first registered type that claims it. */
public final class MMStructurePieceModifierRegistry {
    private static final Map<ResourceLocation, MMStructurePieceModifierType> TYPES = new LinkedHashMap<>();

    private MMStructurePieceModifierRegistry() {
    }

    public static void register(ResourceLocation id, MMStructurePieceModifierType type) {
        // Registering an id again replaces its type but keeps its first place in the order.
        TYPES.put(id, type);
    }

    public static StructurePieceModifier parse(JsonObject json) {
        for (MMStructurePieceModifierType type : TYPES.values()) {
            if (type.identify(json)) {
                return type.parse(json);
            }
        }
        throw new JsonParseException("Unknown piece modifier: " + json);
    }
}
