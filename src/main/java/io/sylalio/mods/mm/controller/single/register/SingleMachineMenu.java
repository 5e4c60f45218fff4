/*
 * Lays out a single machine's item port slots, nine to a row, continuing the rows from one port to
 * the next, then adds the player's inventory. The client builds it through type() from the
 * position sent by openSlots. If no single machine is found there, machine is null, the menu holds
 * only the player's slots, and stillValid closes it.
 */
package io.sylalio.mods.mm.controller.single.register;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.common.BlockSlotsMenu;
import io.sylalio.mods.mm.port.item.ItemPortHandler;
import io.sylalio.mods.mm.port.item.ItemPortStorage;
import io.sylalio.mods.mm.setup.MMRegisters;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/** A single machine's slots: its item ports' slots, a row each, over the player's inventory. */
public class SingleMachineMenu extends BlockSlotsMenu {
    @Nullable
    private final SingleMachineBlockEntity machine;

    public SingleMachineMenu(int windowId, Inventory inventory, @Nullable SingleMachineBlockEntity machine) {
        super(MMRegisters.SINGLE_MACHINE_MENU.get(), windowId);
        this.machine = machine;
        // The row the next item port starts on, shared across ports so each port begins below the
        // one before.
        int row = 0;
        if (machine != null) {
            for (IPortStorage storage : machine.getPortStorages()) {
                if (storage instanceof ItemPortStorage items) {
                    ItemPortHandler handler = items.getHandler();
                    for (int i = 0; i < handler.getSlots(); i++) {
                        // Slot i sits at column i % 9 and row row + i / 9: with row 0, slot 10
                        // lands at x 26, y 36.
                        addSlot(new SlotItemHandler(handler, i, 8 + i % 9 * 18, 18 + (row + i / 9) * 18));
                    }
                    // Rounds up to whole rows: 10 slots take 2 rows, and a port with 0 slots takes
                    // none.
                    row += (handler.getSlots() + 8) / 9;
                }
            }
        }
        // Player slots come after the port slots, so the port slots take the first indices.
        addPlayerInventory(this, inventory);
    }

    public static MenuType<SingleMachineMenu> type() {
        return IMenuTypeExtension.create((windowId, inv, buf) -> {
            BlockPos pos = buf.readBlockPos();
            return new SingleMachineMenu(windowId, inv,
                inv.player.level().getBlockEntity(pos) instanceof SingleMachineBlockEntity machine ? machine : null);
        });
    }

    @Nullable
    public SingleMachineBlockEntity getMachine() {
        return machine;
    }

    @Override
    public boolean stillValid(Player player) {
        // A missing or removed machine closes the menu at once.
        if (machine == null || machine.isRemoved()) {
            return false;
        }
        BlockPos pos = machine.getBlockPos();
        // Same 8-block reach as the controller menu, measured to the block's centre.
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
}
