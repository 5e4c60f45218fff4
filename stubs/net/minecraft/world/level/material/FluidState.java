// Stand-in for Minecraft's FluidState: a fluid as it stands in a block; here only its fluid.
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid type;

    public FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }
}
