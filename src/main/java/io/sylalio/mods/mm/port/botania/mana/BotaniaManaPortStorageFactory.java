/*
 * Turns one parsed capacity into mana storages. Each createPortStorage call returns a new storage
 * that shares the same model, and serialize writes the capacity back in the form the mana parser
 * reads.
 */
package io.sylalio.mods.mm.port.botania.mana;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import lombok.AllArgsConstructor;

/** Builds one empty mana storage per placed port of a definition. */
@AllArgsConstructor
public class BotaniaManaPortStorageFactory implements IPortStorageFactory {
    private final BotaniaManaPortStorageModel model;

    @Override
    public IPortStorage createPortStorage(INotifyChangeFunction changed) {
        // The change callback passed in lets the new storage tell its owner when its amount
        // changes.
        return new BotaniaManaPortStorage(model, changed);
    }

    @Override
    public JsonObject serialize() {
        JsonObject json = new JsonObject();
        json.addProperty("capacity", model.capacity());
        return json;
    }

    @Override
    public IPortStorageModel getModel() {
        return model;
    }
}
