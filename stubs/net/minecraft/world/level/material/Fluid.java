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
    private final FluidType fluidType = new FluidType(1000);

    public Fluid(ResourceLocation stillTexture, ResourceLocation flowingTexture, int tint) {
        this.stillTexture = stillTexture;
        this.flowingTexture = flowingTexture;
        this.tint = tint;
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
