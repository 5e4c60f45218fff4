/*
 * Reads energy port JSON. Storage settings become a factory around a model holding the capacity,
 * and an ingredient becomes an EnergyPortIngredient whose amount range is parsed from the "amount"
 * field.
 */
package io.sylalio.mods.mm.port.energy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.IPortParser;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.util.AmountRange;

/** Energy port settings {@code {"capacity"}} and energy ingredients {@code {"type": "mm:energy", "amount"}}. */
public class EnergyPortParser implements IPortParser {
    @Override
    public IPortStorageFactory parseStorage(JsonObject o) {
        if (!o.has("capacity")) {
            throw new JsonParseException("Missing 'capacity'");
        }
        int capacity = o.get("capacity").getAsInt();
        // A capacity of 0 or below is rejected, so a parsed port never reaches fillRatio's -1
        // case. For example, "capacity": 0 throws here.
        if (capacity < 1) {
            throw new JsonParseException("'capacity' must be at least 1");
        }
        return new EnergyPortStorageFactory(new EnergyPortStorageModel(capacity));
    }

    @Override
    public IPortIngredient parseRecipeIngredient(JsonObject o) {
        return new EnergyPortIngredient(AmountRange.parse(o, "amount"));
    }
}
