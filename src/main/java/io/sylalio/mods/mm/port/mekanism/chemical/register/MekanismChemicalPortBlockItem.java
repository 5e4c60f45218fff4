/*
 * Block item of chemical ports; it names the port type in bold aqua, using the same key pattern as
 * the block entity's display name.
 */
package io.sylalio.mods.mm.port.mekanism.chemical.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.PortBlockItem;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class MekanismChemicalPortBlockItem extends PortBlockItem {
    public MekanismChemicalPortBlockItem(PortModel model, RegistryGroupHolder groupHolder) {
        super(model, groupHolder);
    }

    /** port.mm.mekanism_gas.name and the like, after the port's type. */
    @Override
    public Component getTypeName() {
        // The key is built from the model's type id, so each port type gets its own name.
        return Component.translatable("port." + getModel().type().getNamespace() + "." + getModel().type().getPath() + ".name")
            .withStyle(ChatFormatting.BOLD, ChatFormatting.AQUA);
    }
}
