/*
 * Parses a JSON object into a flex match ingredient entry. It requires a non-blank "from", builds
 * a template from the optional "match" and "item", validates the item, and then wraps these with
 * the count and chance.
 */
package io.sylalio.mods.mm.recipe.input.flex;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.recipe.flex.FlexItems;
import io.sylalio.mods.mm.recipe.flex.FlexTemplate;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntryParser;

public class FlexMatchIngredientEntryParser implements IRecipeIngredientEntryParser {
    @Override
    public IRecipeIngredientEntry parse(JsonObject json) {
        // A missing key and a blank string both raise the same error.
        if (!json.has("from") || json.get("from").getAsString().isBlank()) {
            throw new RuntimeException("Missing 'from' (the 'as' name of an mm:input/flex entry) in flex match input entry: " + json);
        }
        String item = json.has("item") ? json.get("item").getAsString() : null;
        // Template parsing runs before item validation, so template errors are reported first.
        FlexTemplate template = FlexTemplate.parse(
                json.has("match") ? json.get("match").getAsString() : null, item);
        FlexItems.validate(item);
        // Both count and chance default to 1 when absent.
        int count = json.has("count") ? json.get("count").getAsInt() : 1;
        double chance = json.has("chance") ? json.get("chance").getAsDouble() : 1;
        return new FlexMatchIngredientEntry(json.get("from").getAsString(), template, count, chance);
    }
}
