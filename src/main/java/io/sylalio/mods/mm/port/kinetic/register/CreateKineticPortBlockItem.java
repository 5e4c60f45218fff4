/*
 * Block item for kinetic ports, naming the port type in bold gold text.
 */
package io.sylalio.mods.mm.port.kinetic.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.PortBlockItem;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class CreateKineticPortBlockItem extends PortBlockItem {
    public CreateKineticPortBlockItem(PortModel model, RegistryGroupHolder groupHolder) {
        super(model, groupHolder);
    }

    @Override
    public Component getTypeName() {
        // Uses the same translation key as the kinetic ingredient's display name.
        return Component.translatable("port.mm.create_kinetic.name").withStyle(ChatFormatting.BOLD, ChatFormatting.GOLD);
    }
}
