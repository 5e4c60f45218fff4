// Stand-in for Minecraft's AbstractContainerMenu: slots, the stack the mouse carries, and what a click
// on a slot does (pick up, place, swap, shift-click). addSlot is public here: the mod opens it with an
// access transformer.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    @Nullable private final MenuType<?> menuType;
    public final int containerId;
    public final NonNullList<Slot> slots = NonNullList.create();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /**
     * Does nothing in this stub; Minecraft's version sends changed slots and the carried stack to
     * the clients watching the menu.
     */
    public void broadcastChanges() {
    }

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** A click on a slot: left (0) or right (1) picks up, places or swaps; a shift-click moves the stack across. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.QUICK_MOVE) {
            if (slotId < 0) return;
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            return;
        }
        // Every other click type (number-key swap, clone, throw, drag, double-click collect) does
        // nothing in this stub, unlike Minecraft, where each moves items.
        if (clickType != ClickType.PICKUP || button > 1) return;
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            // In this stub a click outside the slots destroys the carried items, the whole stack
            // on a left click and one on a right click; Minecraft drops them into the world as
            // item entities.
            if (!carried.isEmpty()) carried = button == 0 ? ItemStack.EMPTY : carried.copyWithCount(carried.getCount() - 1);
            return;
        }
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.set(carried.split(amount));
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                carried = slot.remove(Math.min(amount, inSlot.getMaxStackSize()));
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried) - inSlot.getCount());
                    if (amount > 0) {
                        ItemStack grown = inSlot.copyWithCount(inSlot.getCount() + amount);
                        carried.shrink(amount);
                        slot.set(grown);
                    }
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack taken = inSlot.copy();
                    slot.set(carried);
                    carried = taken;
                }
            }
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    /**
     * Moves as much of the stack as fits into slots start..end-1 (backwards when reverse): first onto equal
     * stacks, then into empty slots. Returns whether anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack there = slot.getItem();
                if (!there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    int room = slot.getMaxStackSize(there) - there.getCount();
                    int amount = Math.min(room, stack.getCount());
                    if (amount > 0) {
                        stack.shrink(amount);
                        slot.set(there.copyWithCount(there.getCount() + amount));
                        moved = true;
                    }
                }
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                moved = true;
            }
        }
        return moved;
    }
}
