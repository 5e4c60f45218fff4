/*
 * Wraps one parsed storage model, builds storages from it with the caller's change callback, and
 * writes it back to JSON under the same "capacity" and "lumen" keys the parser reads.
 */
package io.sylalio.mods.mm.port.astral.lumen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AstralLumenPortStorageFactory implements IPortStorageFactory {
    private final AstralLumenPortStorageModel model;

    @Override
    public IPortStorage createPortStorage(INotifyChangeFunction changed) {
        return new AstralLumenPortStorage(model, changed);
    }

    @Override
    public JsonObject serialize() {
        JsonObject json = new JsonObject();
        json.addProperty("capacity", model.capacity());
        // The filter is written only when non-empty, always as an array. The parser reads both the
        // array and the single-string form, so the JSON round-trips.
        if (!model.filter().isEmpty()) {
            JsonArray filter = new JsonArray();
            model.filter().forEach(id -> filter.add(id.toString()));
            json.add("lumen", filter);
        }
        return json;
    }

    @Override
    public IPortStorageModel getModel() {
        return model;
    }
}
