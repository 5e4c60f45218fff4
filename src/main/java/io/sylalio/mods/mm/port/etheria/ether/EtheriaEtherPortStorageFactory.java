/*
 * Builds Ether port storages from one shared capacity and vessel-rate model, and writes that model
 * back to JSON with the same keys the parser reads.
 */
package io.sylalio.mods.mm.port.etheria.ether;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

public class EtheriaEtherPortStorageFactory implements IPortStorageFactory {

    private final EtheriaEtherPortStorageModel model;

    public EtheriaEtherPortStorageFactory(EtheriaEtherPortStorageModel model) {
        this.model = model;
    }

    @Override
    public IPortStorage createPortStorage(INotifyChangeFunction changed) {
        // Each call yields a fresh storage with its own random uid and an empty accumulator; only
        // the model record is shared.
        return new EtheriaEtherPortStorage(this.model, changed);
    }

    @Override
    public JsonObject serialize() {
        JsonObject object = new JsonObject();
        object.addProperty("capacity", model.capacity());
        object.addProperty("vesselRate", model.vesselRate());
        return object;
    }

    @Override
    public IPortStorageModel getModel() {
        return model;
    }
}
