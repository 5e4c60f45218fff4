package io.sylalio.mods.mm.recipe.output;

import com.google.gson.JsonObject;

/** Reads one type of recipe output from its JSON. */
public interface IRecipeOutputEntryParser {
    IRecipeOutputEntry parse(JsonObject json);
}
