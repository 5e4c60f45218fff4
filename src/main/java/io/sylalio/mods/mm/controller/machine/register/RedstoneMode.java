package io.sylalio.mods.mm.controller.machine.register;

/** When redstone lets a machine run. */
public enum RedstoneMode {
    IGNORED,
    /** Only while powered. */
    HIGH,
    /** Only while not powered. */
    LOW;

    public RedstoneMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public boolean allows(boolean powered) {
        return this == IGNORED || (this == HIGH) == powered;
    }
}
