/*
 * Menu for an astral starlight port. It gives the shared port menu this port's registered menu
 * type, and the shared menu builds the storage's slots and the player's inventory.
 */
package io.sylalio.mods.mm.port.astral.starlight.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.AbstractPortMenu;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.world.entity.player.Inventory;

public class AstralStarlightPortMenu extends AbstractPortMenu<AstralStarlightPortBlockEntity> {
    public AstralStarlightPortMenu(PortModel model, RegistryGroupHolder groupHolder, int windowId, Inventory inv, AstralStarlightPortBlockEntity be) {
        super(MMRegisters.ASTRAL_STARLIGHT_PORT_MENU.get(), model, groupHolder, windowId, inv, be);
    }
}
