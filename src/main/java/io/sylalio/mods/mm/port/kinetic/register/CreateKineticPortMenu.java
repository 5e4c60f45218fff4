/*
 * Menu for a kinetic port, built with the registered kinetic port menu type around the port's
 * block entity.
 */
package io.sylalio.mods.mm.port.kinetic.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.AbstractPortMenu;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.world.entity.player.Inventory;

public class CreateKineticPortMenu extends AbstractPortMenu<CreateKineticPortBlockEntity> {
    public CreateKineticPortMenu(PortModel model, RegistryGroupHolder groupHolder, int windowId, Inventory inv, CreateKineticPortBlockEntity be) {
        super(MMRegisters.CREATE_KINETIC_PORT_MENU.get(), model, groupHolder, windowId, inv, be);
    }
}
