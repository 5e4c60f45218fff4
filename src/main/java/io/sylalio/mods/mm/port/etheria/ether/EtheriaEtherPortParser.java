package io.sylalio.mods.mm.port.etheria.ether;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.IPortParser;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.util.LongAmountRange;

/**
 * JSON parsing for the Etheria Ether port.
 *
 * Storage config reads "capacity" and an optional "vesselRate"
 * (defaults to 0 = unlimited vessel transfer).
 * Ingredients read an amount range from the "ether" key.
 */
public class EtheriaEtherPortParser implements IPortParser {

    @Override
    public IPortStorageFactory parseStorage(JsonObject jsonObject) {
        // Gson returns null for a missing "capacity", so this line throws; there is no default.
        // Negative values are clamped to 0 later by the storage.
        long capacity = jsonObject.get("capacity").getAsLong();
        // The storage treats any value <= 0 as unlimited, not just the default.
        long vesselRate = jsonObject.has("vesselRate")
                ? jsonObject.get("vesselRate").getAsLong() : 0L;
        return new EtheriaEtherPortStorageFactory(new EtheriaEtherPortStorageModel(capacity, vesselRate));
    }

    @Override
    public IPortIngredient parseRecipeIngredient(JsonObject jsonObject) {
        return new EtheriaEtherPortIngredient(LongAmountRange.parse(jsonObject, "ether"));
    }
}
