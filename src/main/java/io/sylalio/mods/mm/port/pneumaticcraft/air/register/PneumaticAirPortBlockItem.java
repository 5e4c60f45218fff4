/*
 * Block item of air ports; it labels the port type in bold dark green with a fixed air port name
 * key, not one built from the type id.
 */
package io.sylalio.mods.mm.port.pneumaticcraft.air.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.PortBlockItem;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class PneumaticAirPortBlockItem extends PortBlockItem {
    public PneumaticAirPortBlockItem(PortModel model, RegistryGroupHolder groupHolder) {
        super(model, groupHolder);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("port.mm.pneumatic_air.name").withStyle(ChatFormatting.BOLD, ChatFormatting.DARK_GREEN);
    }
}
