package io.sylalio.mods.mm.port.item;

import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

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
