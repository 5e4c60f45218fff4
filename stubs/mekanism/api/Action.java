// Stand-in for Mekanism's Action: whether a transfer happens or is only tried.
package mekanism.api;

public enum Action {
    EXECUTE,
    SIMULATE;

    public boolean execute() {
        return this == EXECUTE;
    }
}
