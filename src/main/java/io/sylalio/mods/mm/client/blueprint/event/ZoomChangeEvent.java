/*
 * Immutable event record carrying a single integer zoom value.
 */
package io.sylalio.mods.mm.client.blueprint.event;

public record ZoomChangeEvent(
    int zoom
) {
    
}
