/*
 * Reads mana port JSON. Storage settings become a factory holding a capacity model, and
 * ingredients become a mana ingredient over a parsed amount range.
 */
package io.sylalio.mods.mm.port.botania.mana;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.IPortParser;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.util.AmountRange;

/** Mana port settings {@code {"capacity"}} and mana ingredients {@code {"type": "mm:botania_mana", "amount"}}. */
public class BotaniaManaPortParser implements IPortParser {
    @Override
    public IPortStorageFactory parseStorage(JsonObject o) {
        // Capacity has no default, so a definition without it fails parsing instead of producing
        // an unusable port.
        if (!o.has("capacity")) {
            throw new JsonParseException("Missing 'capacity'");
        }
        int capacity = o.get("capacity").getAsInt();
        // Zero or a negative value is refused, so every mana port can hold at least 1 mana.
        if (capacity < 1) {
            throw new JsonParseException("'capacity' must be at least 1");
        }
        return new BotaniaManaPortStorageFactory(new BotaniaManaPortStorageModel(capacity));
    }

    @Override
    public IPortIngredient parseRecipeIngredient(JsonObject o) {
        return new BotaniaManaPortIngredient(AmountRange.parse(o, "amount"));
    }
}
