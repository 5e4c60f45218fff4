// Stand-in for Minecraft's Fluid: a fluid type. The stand-in keeps the textures and tint that the
// client extension of its fluid type would give.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidType;

public class Fluid {
    private final ResourceLocation stillTexture;
    private final ResourceLocation flowingTexture;
    private final int tint;
    /** The vanilla fluids are liquids, denser than air. */
    private final FluidType fluidType;
    private final FluidState defaultState = new FluidState(this);

    public Fluid(ResourceLocation stillTexture, ResourceLocation flowingTexture, int tint) {
        this(stillTexture, flowingTexture, tint, 0);
    }

    /** A fluid that gives off light (0 to 15), as lava does. */
    public Fluid(ResourceLocation stillTexture, ResourceLocation flowingTexture, int tint, int lightLevel) {
        this.stillTexture = stillTexture;
        this.flowingTexture = flowingTexture;
        this.tint = tint;
        this.fluidType = new FluidType(1000, lightLevel);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public ResourceLocation stillTexture() {
        return stillTexture;
    }

    public ResourceLocation flowingTexture() {
        return flowingTexture;
    }

    /** NeoForge's: the fluid's type, with its physical properties. */
    public FluidType getFluidType() {
        return fluidType;
    }

    public int tint() {
        return tint;
    }
}
