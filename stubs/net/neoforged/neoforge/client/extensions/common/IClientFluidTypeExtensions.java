// Stand-in for NeoForge's IClientFluidTypeExtensions: a fluid's textures and tint on the client.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public interface IClientFluidTypeExtensions {
    /**
     * Builds the extension from the fluid itself, unlike NeoForge, which returns the one
     * registered for the fluid's type.
     */
    static IClientFluidTypeExtensions of(Fluid fluid) {
        return new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() {
                return fluid.stillTexture();
            }

            @Override
            public ResourceLocation getFlowingTexture() {
                return fluid.flowingTexture();
            }

            @Override
            public int getTintColor() {
                return fluid.tint();
            }
        };
    }

    ResourceLocation getStillTexture();

    ResourceLocation getFlowingTexture();

    int getTintColor();

    default ResourceLocation getStillTexture(FluidStack stack) {
        return getStillTexture();
    }

    default ResourceLocation getFlowingTexture(FluidStack stack) {
        return getFlowingTexture();
    }

    default int getTintColor(FluidStack stack) {
        return getTintColor();
    }

    /** The tint of the fluid standing at a position; the stand-in's fluids tint alike everywhere. */
    default int getTintColor(net.minecraft.world.level.material.FluidState state, net.minecraft.world.level.BlockAndTintGetter getter, net.minecraft.core.BlockPos pos) {
        return getTintColor();
    }
}
