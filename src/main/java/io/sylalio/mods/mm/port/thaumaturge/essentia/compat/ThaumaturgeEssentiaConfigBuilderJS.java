/*
 * Collects capacity, suction and transfer rate through chained setters that each return the
 * builder, then build() passes all three into a new ThaumaturgeEssentiaPortStorageModel.
 */
package io.sylalio.mods.mm.port.thaumaturge.essentia.compat;

import io.sylalio.mods.mm.compat.kjs.builder.PortConfigBuilderJS;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.thaumaturge.essentia.ThaumaturgeEssentiaPortStorageModel;

public class ThaumaturgeEssentiaConfigBuilderJS extends PortConfigBuilderJS {

    /**
     * Has no default, so it stays 0 unless capacity(...) is called; suction and transfer rate
     * start from the storage model's defaults.
     */
    private int capacity;
    private int suction = ThaumaturgeEssentiaPortStorageModel.DEFAULT_SUCTION;
    private int transferRate = ThaumaturgeEssentiaPortStorageModel.DEFAULT_TRANSFER_RATE;

    public ThaumaturgeEssentiaConfigBuilderJS capacity(int capacity) {
        this.capacity = capacity;
        return this;
    }

    public ThaumaturgeEssentiaConfigBuilderJS suction(int suction) {
        this.suction = suction;
        return this;
    }

    public ThaumaturgeEssentiaConfigBuilderJS transferRate(int transferRate) {
        this.transferRate = transferRate;
        return this;
    }

    @Override
    public IPortStorageModel build() {

        return new ThaumaturgeEssentiaPortStorageModel(this.capacity, this.suction, this.transferRate);
    }
}
