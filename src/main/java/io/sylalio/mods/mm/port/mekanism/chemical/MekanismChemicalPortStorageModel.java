package io.sylalio.mods.mm.port.mekanism.chemical;

import io.sylalio.mods.mm.port.IPortStorageModel;

/** @param capacity millibuckets the port's one tank holds */
public record MekanismChemicalPortStorageModel(long capacity) implements IPortStorageModel {
}
