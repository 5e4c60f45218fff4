/*
 * Factory of pigment ports; it takes storage building, serialization and the model unchanged from
 * the shared chemical factory.
 */
package io.sylalio.mods.mm.port.mekanism.pigment;

import io.sylalio.mods.mm.port.mekanism.chemical.MekanismChemicalPortStorageFactory;
import io.sylalio.mods.mm.port.mekanism.chemical.MekanismChemicalPortStorageModel;

/** The storages of {@code mm:mekanism_pigment} ports. */
public class MekanismPigmentPortStorageFactory extends MekanismChemicalPortStorageFactory {
    public MekanismPigmentPortStorageFactory(MekanismChemicalPortStorageModel model) {
        super(model);
    }
}
