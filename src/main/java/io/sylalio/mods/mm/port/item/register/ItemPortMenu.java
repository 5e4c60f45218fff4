/*
 * Menu for an item port, built with the registered item port menu type around the port's block
 * entity.
 */
package io.sylalio.mods.mm.port.item.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.AbstractPortMenu;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.world.entity.player.Inventory;

public class ItemPortMenu extends AbstractPortMenu<ItemPortBlockEntity> {
    public ItemPortMenu(PortModel model, RegistryGroupHolder groupHolder, int windowId, Inventory inv, ItemPortBlockEntity be) {
        super(MMRegisters.ITEM_PORT_MENU.get(), model, groupHolder, windowId, inv, be);
    }
}
