/*
 * Reads a flex output entry's JSON into a FlexRecipeOutputEntry, requiring a non-blank "from" and
 * defaulting the rest: count 1, chance 1.0, no per-tick output, no scale_by and no component
 * copying.
 */
package io.sylalio.mods.mm.recipe.output.flex;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.recipe.flex.FlexItems;
import io.sylalio.mods.mm.recipe.flex.FlexTemplate;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntry;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntryParser;

public class FlexRecipeOutputEntryParser implements IRecipeOutputEntryParser {
    @Override
    public IRecipeOutputEntry parse(JsonObject json) {
        // "from" must match the paired input's name; if it is absent or blank, parsing fails with
        // the whole JSON in the message.
        if (!json.has("from") || json.get("from").getAsString().isBlank()) {
            throw new RuntimeException("Missing 'from' (the 'as' name of an mm:input/flex entry) in flex output entry: " + json);
        }
        var from = json.get("from").getAsString();
        var match = json.has("match") ? json.get("match").getAsString() : null;
        var item = json.has("item") ? json.get("item").getAsString() : null;
        // Either "match" or "item" may be absent and is then passed as null; only "item" goes
        // through validation.
        var template = FlexTemplate.parse(match, item);
        FlexItems.validate(item);

        var count = json.has("count") ? json.get("count").getAsInt() : 1;
        // Component copying is on if either key is true, so {"copy_nbt": true} alone enables it.
        var copyComponents = (json.has("copy_nbt") && json.get("copy_nbt").getAsBoolean())
                || (json.has("copy_components") && json.get("copy_components").getAsBoolean());
        var chance = json.has("chance") ? json.get("chance").getAsDouble() : 1.0;
        var perTick = json.has("per_tick") && json.get("per_tick").getAsBoolean();
        var scaleBy = json.has("scale_by") ? json.get("scale_by").getAsString() : null;

        return new FlexRecipeOutputEntry(from, template, count, copyComponents, chance, perTick, scaleBy);
    }
}
