package io.sylalio.mods.mm.compat.mysticalagriculture;

import io.sylalio.mods.mm.Ref;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Read-only index of the crop metadata the {@code {ma:...}} placeholders resolve
 * against, keyed by seeds item. It is built once from the Mystical Agriculture
 * API's own crop registry.
 *
 * <p>The API is accessed reflectively, so there is no compile-time dependency on it.
 */
public final class MACrops {
    public record Info(Item seeds, Item essence, @Nullable Item crux, int tier, boolean enabled) {
        @Nullable
        public Item crux() {
            return crux;
        }
    }

    /**
     * This stays null until a load returns at least one crop. Volatile lets other threads see a
     * map published by one thread fully built. If several first calls race, each may run load, and
     * the last write wins.
     */
    private static volatile Map<Item, Info> bySeeds;

    private MACrops() {}

    public static boolean isLoaded() {
        // ModList may not be available yet; without it there is no MA.
        return ModList.get() != null && ModList.get().isLoaded("mysticalagriculture");
    }

    /** null if Mystical Agriculture isn't loaded or the seed isn't a registered crop. */
    @Nullable
    public static Info forSeeds(Item seeds) {
        // This check runs first, so the reflective load only runs when the mod is present.
        if (!isLoaded()) return null;
        var map = bySeeds;
        if (map == null) {
            map = load();
            // Only publish a non-empty index: if reading failed we want the
            // next call to retry (and re-log) rather than answer "no ma:..." forever.
            if (!map.isEmpty()) bySeeds = map;
        }
        return map.get(seeds);
    }

    private static Map<Item, Info> load() {
        Map<Item, Info> map = new HashMap<>();
        try {
            Class<?> api = Class.forName("com.blakebr0.mysticalagriculture.api.MysticalAgricultureAPI");
            Object registry = api.getMethod("getCropRegistry").invoke(null);
            List<?> crops = (List<?>) registry.getClass().getMethod("getCrops").invoke(registry);
            for (Object crop : crops) {
                Class<?> cls = crop.getClass();
                Item seeds = (Item) cls.getMethod("getSeedsItem").invoke(crop);
                Item essence = (Item) cls.getMethod("getEssenceItem").invoke(crop);
                Block crux = (Block) cls.getMethod("getCruxBlock").invoke(crop);
                Object tier = cls.getMethod("getTier").invoke(crop);
                int rank = (int) tier.getClass().getMethod("getValue").invoke(tier);
                boolean enabled = (boolean) cls.getMethod("isEnabled").invoke(crop);
                // A crux block with no item form, where asItem gives AIR, counts as no crux, the
                // same as a null block.
                Item cruxItem = crux == null || crux.asItem() == Items.AIR ? null : crux.asItem();
                // Crops lacking seeds or essence are skipped. If two crops share a seeds item, the
                // later one replaces the earlier.
                if (seeds != null && essence != null) {
                    map.put(seeds, new Info(seeds, essence, cruxItem, rank, enabled));
                }
            }
            Ref.LOG.info("Flex recipes: read {} Mystical Agriculture crops", map.size());
        } catch (ReflectiveOperationException | RuntimeException e) {
            Ref.LOG.error("Flex recipes: couldn't read Mystical Agriculture crops, {ma:...} won't work", e);
        }
        return map;
    }
}
