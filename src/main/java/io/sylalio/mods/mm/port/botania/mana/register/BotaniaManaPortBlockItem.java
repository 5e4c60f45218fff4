/*
 * The item form of the mana port. Its type name is shown bold and aqua and uses the same
 * translation key as the mana ingredient's name.
 */
package io.sylalio.mods.mm.port.botania.mana.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.PortBlockItem;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class BotaniaManaPortBlockItem extends PortBlockItem {
    public BotaniaManaPortBlockItem(PortModel model, RegistryGroupHolder groupHolder) {
        super(model, groupHolder);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("port.mm.botania_mana.name").withStyle(ChatFormatting.BOLD, ChatFormatting.AQUA);
    }
}
