// Stand-in for Mekanism's AutomationType: who moves contents in or out of a tank.
package mekanism.api;

public enum AutomationType {
    /** Pipes and other blocks. */
    EXTERNAL,
    /** The block itself. */
    INTERNAL
}
