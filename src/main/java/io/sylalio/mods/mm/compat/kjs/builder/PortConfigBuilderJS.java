package io.sylalio.mods.mm.compat.kjs.builder;

import io.sylalio.mods.mm.port.IPortStorageModel;

/** A script's settings for one kind of port's storage, as its JSON "config" would give them. */
public abstract class PortConfigBuilderJS {
    public abstract IPortStorageModel build();
}
