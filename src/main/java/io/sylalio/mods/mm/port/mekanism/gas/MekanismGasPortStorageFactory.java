/*
 * Factory of gas ports; it takes storage building, serialization and the model unchanged from the
 * shared chemical factory.
 */
package io.sylalio.mods.mm.port.mekanism.gas;

import io.sylalio.mods.mm.port.mekanism.chemical.MekanismChemicalPortStorageFactory;
import io.sylalio.mods.mm.port.mekanism.chemical.MekanismChemicalPortStorageModel;

/** The storages of {@code mm:mekanism_gas} ports. */
public class MekanismGasPortStorageFactory extends MekanismChemicalPortStorageFactory {
    public MekanismGasPortStorageFactory(MekanismChemicalPortStorageModel model) {
        super(model);
    }
}
