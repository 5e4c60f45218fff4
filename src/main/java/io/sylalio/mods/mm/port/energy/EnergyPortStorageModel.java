package io.sylalio.mods.mm.port.energy;

import io.sylalio.mods.mm.port.IPortStorageModel;

/**
 * @param capacity FE the port holds
 */
public record EnergyPortStorageModel(int capacity) implements IPortStorageModel {
}
