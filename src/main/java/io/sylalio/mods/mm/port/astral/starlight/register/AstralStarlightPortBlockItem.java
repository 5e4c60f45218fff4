/*
 * The item form of the starlight port. Its type name is shown bold and blue and uses the same
 * translation key as the starlight ingredient's name.
 */
package io.sylalio.mods.mm.port.astral.starlight.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.PortBlockItem;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class AstralStarlightPortBlockItem extends PortBlockItem {
    public AstralStarlightPortBlockItem(PortModel model, RegistryGroupHolder groupHolder) {
        super(model, groupHolder);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("port.mm.astral_starlight.name").withStyle(ChatFormatting.BOLD, ChatFormatting.BLUE);
    }
}
