/*
 * Factory of slurry ports; it takes storage building, serialization and the model unchanged from
 * the shared chemical factory.
 */
package io.sylalio.mods.mm.port.mekanism.slurry;

import io.sylalio.mods.mm.port.mekanism.chemical.MekanismChemicalPortStorageFactory;
import io.sylalio.mods.mm.port.mekanism.chemical.MekanismChemicalPortStorageModel;

/** The storages of {@code mm:mekanism_slurry} ports. */
public class MekanismSlurryPortStorageFactory extends MekanismChemicalPortStorageFactory {
    public MekanismSlurryPortStorageFactory(MekanismChemicalPortStorageModel model) {
        super(model);
    }
}
