// Stand-in for Minecraft's Container: numbered item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        setItem(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
        return taken;
    }

    default int getMaxStackSize() {
        return 99;
    }

    /**
     * A no-op default here; Minecraft's Container declares setChanged abstract.
     */
    default void setChanged() {
    }

    default boolean stillValid(Player player) {
        return true;
    }
}
