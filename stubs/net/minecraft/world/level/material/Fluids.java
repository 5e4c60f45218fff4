// Stand-in for Minecraft's Fluids.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(ResourceLocation.withDefaultNamespace("block/water_still"),
        ResourceLocation.withDefaultNamespace("block/water_flow"), 0xFFFFFFFF);
    public static final Fluid WATER = new Fluid(ResourceLocation.withDefaultNamespace("block/water_still"),
        ResourceLocation.withDefaultNamespace("block/water_flow"), 0xFF3F76E4);
    public static final Fluid LAVA = new Fluid(ResourceLocation.withDefaultNamespace("block/lava_still"),
        ResourceLocation.withDefaultNamespace("block/lava_flow"), 0xFFFFFFFF);

    private Fluids() {
    }
}
