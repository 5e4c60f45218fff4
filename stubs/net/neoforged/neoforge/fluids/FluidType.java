// Stand-in for NeoForge's FluidType: a fluid's physical properties; here its density, which says
// whether it rises like a gas.
package net.neoforged.neoforge.fluids;

public class FluidType {
    private final int density;

    public FluidType(int density) {
        this.density = density;
    }

    public boolean isLighterThanAir() {
        return density <= 0;
    }
}
