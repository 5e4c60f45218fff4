package io.sylalio.mods.mm.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.resources.ResourceLocation;

/** Reads ids from pack JSON, with errors that name what is wrong. */
public final class ParserUtils {

    private ParserUtils() {
    }

    /** The id under key; a missing key or a malformed id throws. */
    public static ResourceLocation parseId(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) {
            throw new JsonParseException("Missing '" + key + "'");
        }
        return parseId(json.get(key));
    }

    public static ResourceLocation parseId(JsonElement json) {
        if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) {
            throw new JsonParseException("Expected an id, got " + json);
        }
        ResourceLocation id = ResourceLocation.tryParse(json.getAsString());
        if (id == null) {
            throw new JsonParseException("Invalid id: " + json.getAsString());
        }
        return id;
    }
}
