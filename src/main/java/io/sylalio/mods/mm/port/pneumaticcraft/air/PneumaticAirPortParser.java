package io.sylalio.mods.mm.port.pneumaticcraft.air;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.IPortParser;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.util.AmountRange;

/**
 * Air port settings {@code {"volume", "maxPressure"}} and air ingredients
 * {@code {"type": "mm:pneumatic_air", "amount", "pressure"}}: mL of air, taken only from ports at the
 * pressure (bar, default 0) or above.
 */
public class PneumaticAirPortParser implements IPortParser {
    @Override
    public IPortStorageFactory parseStorage(JsonObject o) {
        if (!o.has("volume") || !o.has("maxPressure")) {
            throw new JsonParseException("Missing 'volume' or 'maxPressure'");
        }
        PneumaticAirPortStorageModel model = new PneumaticAirPortStorageModel(o.get("volume").getAsInt(), o.get("maxPressure").getAsFloat());
        if (model.capacity() < 1) {
            throw new JsonParseException("'volume' and 'maxPressure' must hold some air");
        }
        return new PneumaticAirPortStorageFactory(model);
    }

    @Override
    public IPortIngredient parseRecipeIngredient(JsonObject o) {
        float pressure = o.has("pressure") ? o.get("pressure").getAsFloat() : 0;
        return new PneumaticAirPortIngredient(AmountRange.parse(o, "amount"), pressure);
    }
}
