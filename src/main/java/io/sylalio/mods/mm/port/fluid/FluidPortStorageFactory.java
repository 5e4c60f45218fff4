/*
 * Turns a parsed FluidPortStorageModel into storages and back into JSON. Each createPortStorage
 * call builds a fresh, empty FluidPortStorage over the same shared model, wired to the caller's
 * change callback. serialize writes the keys that FluidPortParser reads, and evaluates the
 * voidExcess supplier at the time it is called.
 */
package io.sylalio.mods.mm.port.fluid;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import lombok.AllArgsConstructor;

/** Builds one empty fluid storage per placed port of a definition. */
@AllArgsConstructor
public class FluidPortStorageFactory implements IPortStorageFactory {
    private final FluidPortStorageModel model;

    @Override
    public IPortStorage createPortStorage(INotifyChangeFunction changed) {
        return new FluidPortStorage(model, changed);
    }

    @Override
    public JsonObject serialize() {
        JsonObject json = new JsonObject();
        json.addProperty("rows", model.rows());
        json.addProperty("columns", model.columns());
        json.addProperty("tankCapacity", model.tankCapacity());
        json.addProperty("voidExcess", model.voidExcess().getAsBoolean());
        json.addProperty("priority", model.priority());
        return json;
    }

    @Override
    public IPortStorageModel getModel() {
        return model;
    }
}
