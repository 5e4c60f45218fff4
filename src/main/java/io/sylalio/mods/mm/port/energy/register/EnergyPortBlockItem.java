/*
 * The energy port's item, whose type name is the translated energy port name, shown in bold red.
 */
package io.sylalio.mods.mm.port.energy.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.PortBlockItem;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class EnergyPortBlockItem extends PortBlockItem {
    public EnergyPortBlockItem(PortModel model, RegistryGroupHolder groupHolder) {
        super(model, groupHolder);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("port.mm.energy.name").withStyle(ChatFormatting.BOLD, ChatFormatting.RED);
    }
}
