package io.sylalio.mods.mm.tool;

import io.sylalio.mods.mm.setup.MMRegisters;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

/**
 * The multiblock tool's menu: its 54 store slots (0 to 53), then the player's inventory (54 to 80 the
 * main rows, 81 to 89 the hotbar) and offhand (90). The store is the held tool's; the server writes it
 * back onto the tool as it changes. The slot holding the tool itself can't be touched while the menu is
 * open, and no tool goes into a store. The screen's pages place the slots where they draw them.
 */
public class MultiblockToolMenu extends AbstractContainerMenu {
    private static final int INVENTORY_START = ToolData.STORE_SIZE;
    private static final int INVENTORY_END = INVENTORY_START + 37;

    /** The hand holding the tool. */
    @Getter
    private final InteractionHand hand;
    /** The inventory slot holding the tool: the selected hotbar slot, or 40 for the offhand. */
    private final int held;
    private final Player player;
    private final SimpleContainer store = new SimpleContainer(ToolData.STORE_SIZE);
    /** The store as last written to the tool (none before the first write); written again only when a slot no longer matches. */
    private final List<ItemStack> saved = new ArrayList<>();

    public MultiblockToolMenu(int windowId, Inventory inventory, InteractionHand hand) {
        super(MMRegisters.TOOL_MENU.get(), windowId);
        this.hand = hand;
        this.player = inventory.player;
        List<ItemStack> items = ToolData.store(tool());
        for (int i = 0; i < items.size(); i++) {
            store.setItem(i, items.get(i));
        }
        for (int i = 0; i < ToolData.STORE_SIZE; i++) {
            addSlot(new Slot(store, i, 0, 0) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return !(stack.getItem() instanceof MultiblockToolItem);
                }
            });
        }
        this.held = hand == InteractionHand.MAIN_HAND ? inventory.selected : 40;
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            // The main rows (inventory slots 9 to 35), then the hotbar (0 to 8).
            addInventorySlot(inventory, i < 27 ? i + 9 : i - 27);
        }
        addInventorySlot(inventory, 40);
    }

    public static MenuType<MultiblockToolMenu> type() {
        return IMenuTypeExtension.create((windowId, inv, buf) -> new MultiblockToolMenu(windowId, inv, buf.readEnum(InteractionHand.class)));
    }

    private void addInventorySlot(Inventory inventory, int index) {
        addSlot(new Slot(inventory, index, 0, 0) {
            @Override
            public boolean mayPickup(Player player) {
                return index != held;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return index != held;
            }
        });
    }

    /** Puts a slot where the open page draws it, relative to the screen's corner. */
    public void moveSlot(int index, int x, int y) {
        Slot slot = slots.get(index);
        slot.x = x;
        slot.y = y;
    }

    private ItemStack tool() {
        return player.getItemInHand(hand);
    }

    /** The server keeps the tool's store component in step with the slots. */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (!player.level().isClientSide() && storeChanged()) {
            saveStore();
        }
    }

    private boolean storeChanged() {
        for (int i = 0; i < saved.size(); i++) {
            if (!ItemStack.matches(store.getItem(i), saved.get(i))) {
                return true;
            }
        }
        return saved.isEmpty();
    }

    /** A number-key or offhand swap can't move the tool out of the slot holding it. */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.SWAP && button == held) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide()) {
            saveStore();
        }
    }

    private void saveStore() {
        ItemStack tool = tool();
        if (!(tool.getItem() instanceof MultiblockToolItem)) {
            return;
        }
        List<ItemStack> items = new ArrayList<>();
        saved.clear();
        for (int i = 0; i < ToolData.STORE_SIZE; i++) {
            items.add(store.getItem(i));
            saved.add(store.getItem(i).copy());
        }
        ToolData.setStore(tool, items);
    }

    /** Shift-click: the store's stacks go to the inventory, the inventory's into the store. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        boolean fromStore = index < INVENTORY_START;
        if (!moveItemStackTo(stack, fromStore ? INVENTORY_START : 0, fromStore ? INVENTORY_END : INVENTORY_START, fromStore)) {
            return ItemStack.EMPTY;
        }
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        return tool().getItem() instanceof MultiblockToolItem;
    }
}
