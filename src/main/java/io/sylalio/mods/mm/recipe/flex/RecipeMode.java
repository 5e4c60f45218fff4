package io.sylalio.mods.mm.recipe.flex;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * How a recipe compares its ingredients to the storage contents: fixed or
 * flex.
 */
public enum RecipeMode
{
    FIXED,
    FLEX;

    /** Reads the mode of a recipe, defaulting to fixed. */
    public static RecipeMode parse(JsonObject json)
    {
        // A missing or JSON-null mode reads as fixed.
        if (!json.has("mode") || json.get("mode").isJsonNull())
            return FIXED;
        String text = json.get("mode").getAsString();
        try
        {
            // Case is ignored, but spaces are not trimmed, so " flex" is rejected.
            return valueOf(text.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e)
        {
            throw new RuntimeException("Unknown recipe mode '" + text + "', expected 'fixed' or 'flex'");
        }
    }
}
