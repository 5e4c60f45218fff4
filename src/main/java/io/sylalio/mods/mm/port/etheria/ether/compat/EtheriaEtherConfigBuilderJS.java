/*
 * Collects capacity and vessel rate from a KubeJS script through chained setters and turns them
 * into an Ether storage model on build.
 */
package io.sylalio.mods.mm.port.etheria.ether.compat;

import io.sylalio.mods.mm.compat.kjs.builder.PortConfigBuilderJS;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.etheria.ether.EtheriaEtherPortStorageModel;

/**
 * KubeJS builder for an Etheria Ether port.
 * A vessel rate of 0 (the default) means unlimited.
 */
public class EtheriaEtherConfigBuilderJS extends PortConfigBuilderJS {

    /**
     * Stays 0 if the script never calls capacity(); the storage also clamps a negative value to 0.
     */
    private long capacity;
    private long vesselRate = 0L;

    public EtheriaEtherConfigBuilderJS capacity(long capacity) {
        this.capacity = capacity;
        return this;
    }

    public EtheriaEtherConfigBuilderJS vesselRate(long vesselRate) {
        this.vesselRate = vesselRate;
        return this;
    }

    @Override
    public IPortStorageModel build() {
        return new EtheriaEtherPortStorageModel(capacity, vesselRate);
    }
}
