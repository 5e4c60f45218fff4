package io.sylalio.mods.mm.recipe.input.count;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.item.BaseItemPortIngredient;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntryParser;
import io.sylalio.mods.mm.recipe.input.flex.FlexRecipeIngredientEntryParser;

/**
 * Counts matching items across all input bins instead of consuming them
 * (catalysts, tool slots):
 * [{
 *     "as": "tool",
 *     "item": "mymod:wrench",
 *     "count": 1,
 *     "max": 16
 * }]
 * count is the minimum; an optional max (at least 1) caps the counting, and
 * at the cap the counting stops.
 */
public class CountRecipeIngredientEntryParser implements IRecipeIngredientEntryParser
{
    @Override
    public IRecipeIngredientEntry parse(JsonObject json)
    {
        // Name and item parsing are shared with flex entries, so the same rules and error texts
        // apply. The label names this entry kind in those errors.
        String name = FlexRecipeIngredientEntryParser.parseName(json, "count input entry");
        BaseItemPortIngredient ingredient = FlexRecipeIngredientEntryParser.parseItemIngredient(json, "count input entry");
        // Without "max" the counting is uncapped.
        int max = json.has("max") ? json.get("max").getAsInt() : Integer.MAX_VALUE;
        // A max of 0 would make every count 0.
        if (max < 1)
            throw new RuntimeException("'max' of a count input entry must be at least 1: " + json);
        return new CountRecipeIngredientEntry(name, ingredient, max);
    }
}
