/*
 * Builds a fresh air storage from one shared model for each placed port. serialize writes the
 * model back under the same volume and maxPressure keys the parser reads.
 */
package io.sylalio.mods.mm.port.pneumaticcraft.air;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import lombok.AllArgsConstructor;

/** Builds one empty air storage per placed port of a definition. */
@AllArgsConstructor
public class PneumaticAirPortStorageFactory implements IPortStorageFactory {
    private final PneumaticAirPortStorageModel model;

    @Override
    public IPortStorage createPortStorage(INotifyChangeFunction changed) {
        // Every storage gets the same model instance; only the change callback differs from port
        // to port.
        return new PneumaticAirPortStorage(model, changed);
    }

    @Override
    public JsonObject serialize() {
        JsonObject json = new JsonObject();
        json.addProperty("volume", model.volume());
        json.addProperty("maxPressure", model.maxPressure());
        return json;
    }

    @Override
    public IPortStorageModel getModel() {
        return model;
    }
}
