/*
 * The menu for an Etheria ether port hands its registered menu type, the port model, registry
 * group, player inventory and ether port block entity to the shared port menu.
 */
package io.sylalio.mods.mm.port.etheria.ether.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.AbstractPortMenu;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.world.entity.player.Inventory;

public class EtheriaEtherPortMenu extends AbstractPortMenu<EtheriaEtherPortBlockEntity> {
    public EtheriaEtherPortMenu(PortModel model, RegistryGroupHolder groupHolder, int windowId, Inventory inv, EtheriaEtherPortBlockEntity be) {
        super(MMRegisters.ETHERIA_ETHER_PORT_MENU.get(), model, groupHolder, windowId, inv, be);
    }
}
