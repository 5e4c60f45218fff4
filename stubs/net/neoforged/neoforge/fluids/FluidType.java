// Stand-in for NeoForge's FluidType: a fluid's physical properties; here its density, which says
// whether it rises like a gas, and the light it gives off.
package net.neoforged.neoforge.fluids;

public class FluidType {
    private final int density;
    private final int lightLevel;

    public FluidType(int density) {
        this(density, 0);
    }

    public FluidType(int density, int lightLevel) {
        this.density = density;
        this.lightLevel = lightLevel;
    }

    public int getLightLevel(FluidStack stack) {
        return lightLevel;
    }

    public boolean isLighterThanAir() {
        return density <= 0;
    }
}
