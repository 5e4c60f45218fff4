/*
 * Keeps one parsed item storage model and hands each new port a fresh ItemPortStorage wired to
 * that port's change callback. It also writes the model's settings back to JSON under the same
 * keys as the fields.
 */
package io.sylalio.mods.mm.port.item;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import lombok.AllArgsConstructor;

/** Builds one empty item storage per placed port of a definition. */
@AllArgsConstructor
public class ItemPortStorageFactory implements IPortStorageFactory {
    private final ItemPortStorageModel model;

    @Override
    public IPortStorage createPortStorage(INotifyChangeFunction changed) {
        // Each call builds a separate storage, so ports never share slots; only the model is
        // shared.
        return new ItemPortStorage(model, changed);
    }

    @Override
    public JsonObject serialize() {
        JsonObject json = new JsonObject();
        json.addProperty("rows", model.rows());
        json.addProperty("columns", model.columns());
        json.addProperty("slotCapacity", model.slotCapacity());
        // voidExcess is a supplier, so this writes whatever it returns at the moment serialize is
        // called.
        json.addProperty("voidExcess", model.voidExcess().getAsBoolean());
        json.addProperty("priority", model.priority());
        return json;
    }

    @Override
    public IPortStorageModel getModel() {
        return model;
    }
}
