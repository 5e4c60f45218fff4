/*
 * The air port's container menu. It passes the registered air port menu type, the port model and
 * the block entity on to the shared port menu.
 */
package io.sylalio.mods.mm.port.pneumaticcraft.air.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.AbstractPortMenu;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.world.entity.player.Inventory;

public class PneumaticAirPortMenu extends AbstractPortMenu<PneumaticAirPortBlockEntity> {
    public PneumaticAirPortMenu(PortModel model, RegistryGroupHolder groupHolder, int windowId, Inventory inv, PneumaticAirPortBlockEntity be) {
        super(MMRegisters.PNEUMATIC_AIR_PORT_MENU.get(), model, groupHolder, windowId, inv, be);
    }
}
