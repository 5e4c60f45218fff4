package io.sylalio.mods.mm.port.common;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A menu of a block's slots over the player's inventory, which is always its last slots. */
public abstract class BlockSlotsMenu extends AbstractContainerMenu {
    protected BlockSlotsMenu(MenuType<?> type, int windowId) {
        super(type, windowId);
    }

    /** Adds the player's inventory below the block's slots: three rows, then the hotbar. */
    public static void addPlayerInventory(AbstractContainerMenu menu, Inventory inv) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                menu.addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            menu.addSlot(new Slot(inv, col, 8 + col * 18, 198));
        }
    }

    /** A shift-click moves a block slot's stack to the player's inventory, and the player's into the block's slots. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        int blockSlots = slots.size() - Inventory.INVENTORY_SIZE;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem().copy();
        ItemStack moved = stack.copy();
        boolean any = index < blockSlots
            ? moveItemStackTo(stack, blockSlots, slots.size(), true)
            : moveItemStackTo(stack, 0, blockSlots, false);
        if (!any) {
            return ItemStack.EMPTY;
        }
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return moved;
    }
}
