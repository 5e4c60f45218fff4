/*
 * Gives the essentia port block entity the shared port menu behaviour, bound to its own registered
 * menu type.
 */
package io.sylalio.mods.mm.port.thaumaturge.essentia.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.AbstractPortMenu;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.world.entity.player.Inventory;

public class ThaumaturgeEssentiaPortMenu extends AbstractPortMenu<ThaumaturgeEssentiaPortBlockEntity> {
    public ThaumaturgeEssentiaPortMenu(PortModel model, RegistryGroupHolder groupHolder, int windowId, Inventory inv, ThaumaturgeEssentiaPortBlockEntity be) {
        super(MMRegisters.THAUMATURGE_ESSENTIA_PORT_MENU.get(), model, groupHolder, windowId, inv, be);
    }
}
