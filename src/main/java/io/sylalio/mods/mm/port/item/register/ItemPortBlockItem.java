/*
 * Block item for item ports, naming the port type in bold gray text.
 */
package io.sylalio.mods.mm.port.item.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.PortBlockItem;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class ItemPortBlockItem extends PortBlockItem {
    public ItemPortBlockItem(PortModel model, RegistryGroupHolder groupHolder) {
        super(model, groupHolder);
    }

    @Override
    public Component getTypeName() {
        // Translation key port.mm.item.name, styled bold and gray.
        return Component.translatable("port.mm.item.name").withStyle(ChatFormatting.BOLD, ChatFormatting.GRAY);
    }
}
