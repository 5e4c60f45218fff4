package io.sylalio.mods.mm.port;

/** The settings a port definition gives its storage: capacity, slots and the like. */
public interface IPortStorageModel {
}
