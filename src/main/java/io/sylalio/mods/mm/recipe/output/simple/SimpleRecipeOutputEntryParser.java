/*
 * Reads a simple output entry into a SimpleRecipeOutputEntry, with the "ingredient" object parsed
 * by MMPortRegistry; it is the only required key.
 */
package io.sylalio.mods.mm.recipe.output.simple;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.port.MMPortRegistry;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntry;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntryParser;

/** {@code {"type": "mm:output/simple", "ingredient": {...}, "chance": 1, "per_tick": false}}. */
public class SimpleRecipeOutputEntryParser implements IRecipeOutputEntryParser {
    @Override
    public IRecipeOutputEntry parse(JsonObject json) {
        if (!json.has("ingredient")) {
            throw new JsonParseException("Missing 'ingredient' in simple output entry: " + json);
        }
        // A missing chance means the output is always made (1); a missing per_tick is false, so
        // the output is made once, when the run ends.
        double chance = json.has("chance") ? json.get("chance").getAsDouble() : 1;
        boolean perTick = json.has("per_tick") && json.get("per_tick").getAsBoolean();
        return new SimpleRecipeOutputEntry(MMPortRegistry.parseIngredient(json.get("ingredient")), chance, perTick);
    }
}
