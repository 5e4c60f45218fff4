package io.sylalio.mods.mm.port.item;

import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/** An item port's slots. A slot holds up to the port's slot capacity of a stackable item, one of any other. */
public class ItemPortHandler extends ItemStackHandler {
    private final int slotCapacity;
    private final INotifyChangeFunction changed;

    public ItemPortHandler(int slots, int slotCapacity, INotifyChangeFunction changed) {
        super(slots);
        this.slotCapacity = slotCapacity;
        this.changed = changed;
    }

    /** The items in a slot; a slot may hold more than the item's stack size. */
    public int getActualCount(int slot) {
        return getStackInSlot(slot).getCount();
    }

    /** The slots' stacks themselves (a removed port drops them). */
    public NonNullList<ItemStack> stacks() {
        return stacks;
    }

    /** Takes up to amount of the item from the stacks the filter accepts; returns how many it took. */
    public int extractMatching(Item item, Predicate<ItemStack> filter, int amount, boolean simulate) {
        return extractMatching(stack -> stack.is(item) && filter.test(stack), amount, simulate);
    }

    /** Takes up to amount from the stacks that match, slot by slot; returns how many it took. */
    public int extractMatching(Predicate<ItemStack> matches, int amount, boolean simulate) {
        int taken = 0;
        for (int i = 0; i < getSlots() && taken < amount; i++) {
            ItemStack stack = getStackInSlot(i);
            if (!stack.isEmpty() && matches.test(stack)) {
                int take = Math.min(stack.getCount(), amount - taken);
                taken += take;
                if (!simulate) {
                    setStackInSlot(i, take == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - take));
                }
            }
        }
        return taken;
    }

    @Override
    public int getSlotLimit(int slot) {
        return slotCapacity;
    }

    @Override
    protected int getStackLimit(int slot, ItemStack stack) {
        return stack.isStackable() ? slotCapacity : 1;
    }

    @Override
    protected void onContentsChanged(int slot) {
        changed.call();
    }
}
