package io.sylalio.mods.mm.port.astral.starlight;

import io.sylalio.mods.mm.port.IPortStorageModel;

/**
 * Port storage model: capacity only. The constellation filter lives on the recipe
 * ingredient, so a single port can hold Starlight for any number of constellations.
 */
public record AstralStarlightPortStorageModel(int capacity) implements IPortStorageModel {
}
