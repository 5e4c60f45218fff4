package io.sylalio.mods.mm.port.thaumaturge.essentia;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import lombok.AllArgsConstructor;

/** Builds one empty essentia tube per placed port of a definition; the settings read and write as the model does. */
@AllArgsConstructor
public class ThaumaturgeEssentiaPortStorageFactory implements IPortStorageFactory {
    private final ThaumaturgeEssentiaPortStorageModel model;

    @Override
    public IPortStorage createPortStorage(INotifyChangeFunction changed) {
        return new ThaumaturgeEssentiaPortStorage(model, changed);
    }

    @Override
    public JsonObject serialize() {
        return model.serialize();
    }

    @Override
    public IPortStorageModel getModel() {
        return model;
    }
}
