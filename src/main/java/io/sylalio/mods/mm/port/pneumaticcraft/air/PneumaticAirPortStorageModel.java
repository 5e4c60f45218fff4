package io.sylalio.mods.mm.port.pneumaticcraft.air;

import io.sylalio.mods.mm.port.IPortStorageModel;

/**
 * @param volume      mL of air at 1 bar the port holds; air over volume is its pressure
 * @param maxPressure bar it may be filled to
 */
public record PneumaticAirPortStorageModel(int volume, float maxPressure) implements IPortStorageModel {
    /** The most air the port holds. */
    public int capacity() {
        return (int) Math.min(Integer.MAX_VALUE, (long) Math.floor(volume * (double) maxPressure));
    }
}
