/*
 * Binds the energy port block entity to the registered energy port menu type; all other menu
 * behaviour comes from AbstractPortMenu.
 */
package io.sylalio.mods.mm.port.energy.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.AbstractPortMenu;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.world.entity.player.Inventory;

public class EnergyPortMenu extends AbstractPortMenu<EnergyPortBlockEntity> {
    public EnergyPortMenu(PortModel model, RegistryGroupHolder groupHolder, int windowId, Inventory inv, EnergyPortBlockEntity be) {
        super(MMRegisters.ENERGY_PORT_MENU.get(), model, groupHolder, windowId, inv, be);
    }
}
