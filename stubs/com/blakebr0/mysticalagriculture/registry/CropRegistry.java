// Stand-in for Mystical Agriculture's crop registry: registers the crops' seeds, essences and crux blocks
// as the mod starts.
package com.blakebr0.mysticalagriculture.registry;

import com.blakebr0.mysticalagriculture.api.crop.Crop;
import com.blakebr0.mysticalagriculture.api.crop.CropTier;
import com.blakebr0.mysticalagriculture.api.registry.ICropRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class CropRegistry implements ICropRegistry {
    public static final CropRegistry INSTANCE = new CropRegistry();
    private final List<Crop> crops = new ArrayList<>();

    private CropRegistry() {
    }

    @Override
    public List<Crop> getCrops() {
        return List.copyOf(crops);
    }

    /** Iron (tier 3) and nether star (tier 6, grown on its crux); once per game. */
    public static void start() {
        if (!INSTANCE.crops.isEmpty()) {
            return;
        }
        // Only these two crops exist here, each enabled whatever the config says; Mystical
        // Agriculture registers many crops and reads enabled from its config.
        INSTANCE.register("iron", 3, false);
        INSTANCE.register("nether_star", 6, true);
    }

    private void register(String name, int tier, boolean withCrux) {
        Item seeds = Registry.register(BuiltInRegistries.ITEM, id(name + "_seeds"), new Item(new Item.Properties()));
        Item essence = Registry.register(BuiltInRegistries.ITEM, id(name + "_essence"), new Item(new Item.Properties()));
        Block crux = null;
        if (withCrux) {
            crux = Registry.register(BuiltInRegistries.BLOCK, id(name + "_crux"), new Block(BlockBehaviour.Properties.of()));
            Registry.register(BuiltInRegistries.ITEM, id(name + "_crux"), new BlockItem(crux, new Item.Properties()));
        }
        crops.add(new Crop(seeds, essence, crux, new CropTier(tier), true));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mysticalagriculture", path);
    }
}
