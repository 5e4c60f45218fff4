package io.sylalio.mods.mm.port.common;

/** Told when a port storage's contents change, so its block entity is saved and sent to clients. */
@FunctionalInterface
public interface INotifyChangeFunction {
    void call();
}
