/*
 * Factory of infuse ports; it takes storage building, serialization and the model unchanged from
 * the shared chemical factory.
 */
package io.sylalio.mods.mm.port.mekanism.infuse;

import io.sylalio.mods.mm.port.mekanism.chemical.MekanismChemicalPortStorageFactory;
import io.sylalio.mods.mm.port.mekanism.chemical.MekanismChemicalPortStorageModel;

/** The storages of {@code mm:mekanism_infuse} ports. */
public class MekanismInfusePortStorageFactory extends MekanismChemicalPortStorageFactory {
    public MekanismInfusePortStorageFactory(MekanismChemicalPortStorageModel model) {
        super(model);
    }
}
