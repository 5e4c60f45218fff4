package io.sylalio.mods.mm.port;

/** A placed port: the block entity that holds its storage. */
public interface IPortBlockEntity {
    IPortStorage getStorage();
}
