/*
 * Menu for a mana port. It gives the shared port menu this port's registered menu type, and the
 * shared menu has the storage set up the slots.
 */
package io.sylalio.mods.mm.port.botania.mana.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.AbstractPortMenu;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.world.entity.player.Inventory;

public class BotaniaManaPortMenu extends AbstractPortMenu<BotaniaManaPortBlockEntity> {
    public BotaniaManaPortMenu(PortModel model, RegistryGroupHolder groupHolder, int windowId, Inventory inv, BotaniaManaPortBlockEntity be) {
        super(MMRegisters.BOTANIA_MANA_PORT_MENU.get(), model, groupHolder, windowId, inv, be);
    }
}
