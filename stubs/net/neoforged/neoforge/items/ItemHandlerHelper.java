// Stand-in for NeoForge's ItemHandlerHelper: puts a stack into a handler, onto equal stacks first, then into
// empty slots.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    /** Returns what did not fit. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < inventory.getSlots() && !stack.isEmpty(); slot++) {
                ItemStack there = inventory.getStackInSlot(slot);
                boolean fits = pass == 0 ? !there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack) : there.isEmpty();
                if (fits) stack = inventory.insertItem(slot, stack, simulate);
            }
        }
        return stack;
    }
}
