// Stand-in for Minecraft's Enchantment: its highest level, the items it applies to and the enchantments
// it can't share an item with.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Enchantment {
    private final int maxLevel;
    private final Set<Item> supportedItems;
    private final Set<ResourceKey<Enchantment>> exclusiveSet;

    public Enchantment(int maxLevel, Set<Item> supportedItems, Set<ResourceKey<Enchantment>> exclusiveSet) {
        this.maxLevel = maxLevel;
        this.supportedItems = supportedItems;
        this.exclusiveSet = exclusiveSet;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean isSupportedItem(ItemStack stack) {
        return supportedItems.contains(stack.getItem());
    }

    /** Different enchantments that name neither the other as exclusive. */
    public static boolean areCompatible(Holder<Enchantment> a, Holder<Enchantment> b) {
        return !a.equals(b) && !b.unwrapKey().map(a.value().exclusiveSet::contains).orElse(false)
            && !a.unwrapKey().map(b.value().exclusiveSet::contains).orElse(false);
    }
}
