// Stand-in for Mystical Agriculture's Crop: a crop's seeds, the essence it grows, its crux block if it
// needs one, its tier, and whether the config enables it.
package com.blakebr0.mysticalagriculture.api.crop;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class Crop {
    private final Item seeds;
    private final Item essence;
    @Nullable private final Block crux;
    private final CropTier tier;
    private final boolean enabled;

    public Crop(Item seeds, Item essence, @Nullable Block crux, CropTier tier, boolean enabled) {
        this.seeds = seeds;
        this.essence = essence;
        this.crux = crux;
        this.tier = tier;
        this.enabled = enabled;
    }

    public Item getSeedsItem() {
        return seeds;
    }

    public Item getEssenceItem() {
        return essence;
    }

    @Nullable
    public Block getCruxBlock() {
        return crux;
    }

    public CropTier getTier() {
        return tier;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
