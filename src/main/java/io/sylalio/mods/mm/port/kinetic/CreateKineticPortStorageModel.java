package io.sylalio.mods.mm.port.kinetic;

import io.sylalio.mods.mm.port.IPortStorageModel;

/**
 * @param maxSpeed RPM a full gauge shows
 */
public record CreateKineticPortStorageModel(int maxSpeed) implements IPortStorageModel {
}
