/*
 * Creates starlight storages that all share one model. It serializes that model back to JSON with
 * only "capacity", the key the parser reads.
 */
package io.sylalio.mods.mm.port.astral.starlight;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

public class AstralStarlightPortStorageFactory implements IPortStorageFactory {
    private final AstralStarlightPortStorageModel model;

    public AstralStarlightPortStorageFactory(AstralStarlightPortStorageModel model) {
        this.model = model;
    }

    @Override
    public IPortStorage createPortStorage(INotifyChangeFunction changed) {
        // Each call builds a separate storage with its own change callback and its own random uid.
        return new AstralStarlightPortStorage(model, changed);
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
