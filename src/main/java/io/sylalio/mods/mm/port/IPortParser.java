package io.sylalio.mods.mm.port;

import com.google.gson.JsonObject;

/** Reads one port type's JSON: the storage settings of a port definition, and that type's recipe ingredients. */
public interface IPortParser {
    IPortStorageFactory parseStorage(JsonObject json);

    IPortIngredient parseRecipeIngredient(JsonObject json);
}
