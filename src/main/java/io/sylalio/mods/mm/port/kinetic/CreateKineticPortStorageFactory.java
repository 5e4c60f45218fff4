/*
 * Keeps one kinetic storage model, gives each new port its own CreateKineticPortStorage wired to
 * that port's change callback, and writes maxSpeed back under the key the parser reads.
 */
package io.sylalio.mods.mm.port.kinetic;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import lombok.AllArgsConstructor;

/** Builds one still kinetic storage per placed port of a definition. */
@AllArgsConstructor
public class CreateKineticPortStorageFactory implements IPortStorageFactory {
    private final CreateKineticPortStorageModel model;

    @Override
    public IPortStorage createPortStorage(INotifyChangeFunction changed) {
        // A new storage starts at speed 0 until its block entity or a recipe sets it.
        return new CreateKineticPortStorage(model, changed);
    }

    @Override
    public JsonObject serialize() {
        JsonObject json = new JsonObject();
        json.addProperty("maxSpeed", model.maxSpeed());
        return json;
    }

    @Override
    public IPortStorageModel getModel() {
        return model;
    }
}
