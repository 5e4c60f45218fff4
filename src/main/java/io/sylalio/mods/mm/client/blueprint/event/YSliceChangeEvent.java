/*
 * Immutable event carrying a Y slice level and whether slicing is enabled.
 */
package io.sylalio.mods.mm.client.blueprint.event;

public record YSliceChangeEvent(
    int ySlice, boolean shouldSlice
) {
    
}
