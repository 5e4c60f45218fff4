/*
 * Item form of the port block, carrying the port model so its display name and type label come
 * from that model.
 */
package io.sylalio.mods.mm.port.thaumaturge.essentia.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.IPortItem;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ThaumaturgeEssentiaPortBlockItem extends BlockItem implements IPortItem {

    private final PortModel model;

    public ThaumaturgeEssentiaPortBlockItem(PortModel model, RegistryGroupHolder groupHolder) {
        // Uses default item properties and the block registered in the same group holder.
        super(groupHolder.getBlock().get(), new Item.Properties());
        this.model = model;
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("port.mm.thaumaturge_essentia.name")
                .withStyle(ChatFormatting.BOLD, ChatFormatting.GOLD);
    }

    @Override
    public PortModel getModel() {
        return this.model;
    }

    @Override
    public Component getName(ItemStack stack) {
        Component name = this.getModel().displayName();
        // A model without a display name falls back to the block item's normal translated name.
        return name != null ? name : super.getName(stack);
    }
}
