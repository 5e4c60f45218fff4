package io.sylalio.mods.mm.port;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

/** Makes the storage of each placed port of one definition, and writes the definition's settings back out. */
public interface IPortStorageFactory {
    IPortStorage createPortStorage(INotifyChangeFunction changed);

    /** The settings as the port's parser reads them. */
    JsonObject serialize();

    IPortStorageModel getModel();
}
