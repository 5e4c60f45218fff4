// Stand-in for Minecraft's Enchantments: a few vanilla enchantments, with the items they apply to,
// registered under the enchantment registry (a data pack registry in the game).
package net.minecraft.world.item.enchantment;

import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class Enchantments {
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> SMITE = key("smite");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> MENDING = key("mending");
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");

    static {
        // The registry is filled when this class loads, and bootstrap is empty; in the game each
        // enchantment's supported items are an item tag, not a fixed set like these.
        Registry<Enchantment> registry = new MappedRegistry<>(Registries.ENCHANTMENT, null);
        BuiltInRegistries.REGISTRY.register(Registries.ENCHANTMENT.location(), registry);
        Set<Item> weapons = Set.of(Items.DIAMOND_SWORD);
        Set<Item> tools = Set.of(Items.DIAMOND_PICKAXE);
        Set<Item> any = Set.of(Items.DIAMOND_SWORD, Items.DIAMOND_PICKAXE);
        registry.register(SHARPNESS.location(), new Enchantment(5, weapons, Set.of(SMITE)));
        registry.register(SMITE.location(), new Enchantment(5, weapons, Set.of(SHARPNESS)));
        registry.register(UNBREAKING.location(), new Enchantment(3, any, Set.of()));
        registry.register(MENDING.location(), new Enchantment(1, any, Set.of()));
        registry.register(EFFICIENCY.location(), new Enchantment(5, tools, Set.of()));
    }

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }

    /** Fills the registry. */
    public static void bootstrap() {
    }
}
