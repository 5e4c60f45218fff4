/*
 * Item form of an Ether port block, carrying the port model so its name can come from the model's
 * display name and its type label reads as the Ether port.
 */
package io.sylalio.mods.mm.port.etheria.ether.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.IPortItem;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

public class EtheriaEtherPortBlockItem extends BlockItem implements IPortItem {

    private final PortModel model;

    /**
     * Keeps the model so both naming methods read the same port definition.
     */
    public EtheriaEtherPortBlockItem(PortModel model, RegistryGroupHolder groupHolder) {
        super(groupHolder.getBlock().get(), new Properties());
        this.model = model;
    }

    @Override
    public Component getTypeName() {
        // Bold light-purple label identifying the port type, separate from the per-port name
        // returned by getName.
        return Component.translatable("port.mm.etheria_ether.name").withStyle(ChatFormatting.BOLD, ChatFormatting.LIGHT_PURPLE);
    }

    @Override
    public PortModel getModel() {
        return model;
    }

    @Override
    public Component getName(ItemStack stack) {
        Component displayName = getModel().displayName();
        // When null use parent implementation to fall back to translation key
        return displayName != null ? displayName : super.getName(stack);
    }
}
