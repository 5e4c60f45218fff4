// Stand-in for Minecraft's Player: an inventory, the menu it has open, and its permission level.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final Inventory inventory = new Inventory(this);
    protected int permissionLevel;
    /** The player's own inventory screen; a player with no menu open has this one. */
    public final AbstractContainerMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /** Every message shown to the player, in order. */
    public final List<Component> messages = new ArrayList<>();

    protected Player(Level level, int permissionLevel) {
        super(level);
        this.permissionLevel = permissionLevel;
        // This player's own menu has no slots and its shift-click moves nothing in this stub,
        // unlike Minecraft's InventoryMenu, which holds armor, crafting and inventory slots.
        this.inventoryMenu = new AbstractContainerMenu(null, 0) {
            @Override
            public ItemStack quickMoveStack(Player player, int index) {
                return ItemStack.EMPTY;
            }

            @Override
            public boolean stillValid(Player player) {
                return true;
            }
        };
        this.containerMenu = inventoryMenu;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /**
     * Always false in this stub, as is isSpectator; in Minecraft both follow the player's game
     * mode.
     */
    public boolean isCreative() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }
}
