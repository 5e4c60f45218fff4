// Stand-in for Minecraft's Fluids: the vanilla fluids, registered under their ids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers only empty, water and lava, each as a single fluid, while Minecraft also has
 * flowing_water and flowing_lava.
 */
public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(ResourceLocation.withDefaultNamespace("block/water_still"),
        ResourceLocation.withDefaultNamespace("block/water_flow"), 0xFFFFFFFF));
    public static final Fluid WATER = register("water", new Fluid(ResourceLocation.withDefaultNamespace("block/water_still"),
        ResourceLocation.withDefaultNamespace("block/water_flow"), 0xFF3F76E4));
    public static final Fluid LAVA = register("lava", new Fluid(ResourceLocation.withDefaultNamespace("block/lava_still"),
        ResourceLocation.withDefaultNamespace("block/lava_flow"), 0xFFFFFFFF, 15));

    private Fluids() {
    }

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
