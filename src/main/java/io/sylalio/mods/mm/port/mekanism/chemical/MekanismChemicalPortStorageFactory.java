package io.sylalio.mods.mm.port.mekanism.chemical;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

/**
 * Builds one empty chemical tank per placed port of a definition. Each chemical kind's port type has its
 * own factory; since Mekanism 1.21 any tank holds any chemical, so they build the same tank.
 */
public abstract class MekanismChemicalPortStorageFactory implements IPortStorageFactory {
    private final MekanismChemicalPortStorageModel model;

    protected MekanismChemicalPortStorageFactory(MekanismChemicalPortStorageModel model) {
        this.model = model;
    }

    @Override
    public IPortStorage createPortStorage(INotifyChangeFunction changed) {
        return new MekanismChemicalPortStorage(model, changed);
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
