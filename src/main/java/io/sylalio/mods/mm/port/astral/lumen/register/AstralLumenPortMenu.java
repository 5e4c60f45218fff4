/*
 * Menu for an astral lumen port. It hands the menu type registered for these ports to the shared
 * port menu, which has the port's storage set up its slots and the player's inventory.
 */
package io.sylalio.mods.mm.port.astral.lumen.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.AbstractPortMenu;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.world.entity.player.Inventory;

public class AstralLumenPortMenu extends AbstractPortMenu<AstralLumenPortBlockEntity> {
    public AstralLumenPortMenu(PortModel model, RegistryGroupHolder groupHolder, int windowId, Inventory inv, AstralLumenPortBlockEntity be) {
        super(MMRegisters.ASTRAL_LUMEN_PORT_MENU.get(), model, groupHolder, windowId, inv, be);
    }
}
