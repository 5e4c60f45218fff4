/*
 * Item form of the lumen port block. It carries the port model, so the item's display name and its
 * type label come from the model and the translation keys.
 */
package io.sylalio.mods.mm.port.astral.lumen.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.IPortItem;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

public class AstralLumenPortBlockItem extends BlockItem implements IPortItem {
    private final PortModel model;

    public AstralLumenPortBlockItem(PortModel model, RegistryGroupHolder groupHolder) {
        super(groupHolder.getBlock().get(), new Properties());
        this.model = model;
    }

    @Override
    public Component getTypeName() {
        // The type label is the translated port name, shown bold and in light purple.
        return Component.translatable("port.mm.astral_lumen.name")
                .withStyle(ChatFormatting.BOLD, ChatFormatting.LIGHT_PURPLE);
    }

    @Override
    public PortModel getModel() {
        return model;
    }

    @Override
    public Component getName(ItemStack stack) {
        Component name = getModel().displayName();
        // A model without a display name falls back to the block item's default name.
        return name != null ? name : super.getName(stack);
    }
}
