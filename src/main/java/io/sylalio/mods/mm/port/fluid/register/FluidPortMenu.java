/*
 * Container menu of a fluid port, which binds the registered fluid port menu type to
 * AbstractPortMenu together with the port model and the viewed block entity.
 */
package io.sylalio.mods.mm.port.fluid.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.AbstractPortMenu;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.world.entity.player.Inventory;

public class FluidPortMenu extends AbstractPortMenu<FluidPortBlockEntity> {
    public FluidPortMenu(PortModel model, RegistryGroupHolder groupHolder, int windowId, Inventory inv, FluidPortBlockEntity be) {
        super(MMRegisters.FLUID_PORT_MENU.get(), model, groupHolder, windowId, inv, be);
    }
}
