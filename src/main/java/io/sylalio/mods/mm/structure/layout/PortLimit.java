/*
 * Holds a port's capacity range next to the number of positions that reference it.
 */
package io.sylalio.mods.mm.structure.layout;

/** A port's capacity ({@code max == Integer.MAX_VALUE} = unlimited); {@code positions} = loci that reference it. */
public record PortLimit(int positions, int min, int max) {
    public boolean unlimited() { return max == Integer.MAX_VALUE; }
    /**
     * With positions 3, min 3 and max 3 this is false; min 1 makes it true.
     */
    public boolean ranged() { return min != positions || max != positions; }
}
