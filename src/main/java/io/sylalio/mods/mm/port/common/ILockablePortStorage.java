package io.sylalio.mods.mm.port.common;

/** A storage whose contents can be locked to what it holds, and dumped. */
public interface ILockablePortStorage {
    boolean isLocked();

    void setLocked(boolean locked);

    /** Voids everything the storage holds. */
    void dump();
}
