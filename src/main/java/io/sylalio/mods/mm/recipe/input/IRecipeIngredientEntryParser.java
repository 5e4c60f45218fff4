package io.sylalio.mods.mm.recipe.input;

import com.google.gson.JsonObject;

/** Reads one type of recipe input from its JSON. */
public interface IRecipeIngredientEntryParser {
    IRecipeIngredientEntry parse(JsonObject json);
}
