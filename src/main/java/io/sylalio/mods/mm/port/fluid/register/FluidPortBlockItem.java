/*
 * Item form of a fluid port, which adds only its type name, in bold aqua, on top of PortBlockItem.
 */
package io.sylalio.mods.mm.port.fluid.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.PortBlockItem;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class FluidPortBlockItem extends PortBlockItem {
    public FluidPortBlockItem(PortModel model, RegistryGroupHolder groupHolder) {
        super(model, groupHolder);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("port.mm.fluid.name").withStyle(ChatFormatting.BOLD, ChatFormatting.AQUA);
    }
}
