// Stand-in for PneumaticCraft's IAirHandlerMachine: a machine's compressed air, as tubes and compressors
// reach it. Pressure is air over volume, in bar.
package me.desht.pneumaticcraft.api.tileentity;

public interface IAirHandlerMachine {
    float getPressure();

    int getAir();

    /** Adds (or, negative, takes) air. */
    void addAir(int amount);

    int getVolume();

    float maxPressure();
}
