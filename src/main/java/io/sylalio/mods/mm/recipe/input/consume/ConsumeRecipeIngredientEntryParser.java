/*
 * Reads a consume input entry from its JSON into a ConsumeRecipeIngredientEntry, turning the
 * "ingredient" object into a port ingredient through MMPortRegistry.
 */
package io.sylalio.mods.mm.recipe.input.consume;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.port.MMPortRegistry;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntryParser;

/** {@code {"type": "mm:input/consume", "ingredient": {...}, "chance": 1, "per_tick": false}}. */
public class ConsumeRecipeIngredientEntryParser implements IRecipeIngredientEntryParser {
    @Override
    public IRecipeIngredientEntry parse(JsonObject json) {
        // The ingredient is the only required key; without it the whole entry fails with a
        // JsonParseException that shows the offending JSON.
        if (!json.has("ingredient")) {
            throw new JsonParseException("Missing 'ingredient' in consume input entry: " + json);
        }
        // A missing chance means 1 and is passed on as read, with no range check; a missing
        // per_tick short-circuits to false.
        double chance = json.has("chance") ? json.get("chance").getAsDouble() : 1;
        boolean perTick = json.has("per_tick") && json.get("per_tick").getAsBoolean();
        return new ConsumeRecipeIngredientEntry(MMPortRegistry.parseIngredient(json.get("ingredient")), chance, perTick);
    }
}
