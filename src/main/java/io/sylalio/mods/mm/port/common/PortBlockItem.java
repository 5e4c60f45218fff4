/*
 * Makes the port's block placeable as an item and names each stack after the port definition's
 * display name. When the definition gives no name, the name falls back to the standard block item
 * name. Subclasses supply only the type name.
 */
package io.sylalio.mods.mm.port.common;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.IPortItem;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/** The item form of a port, named as its definition names it. */
public abstract class PortBlockItem extends BlockItem implements IPortItem {
    private final PortModel model;

    protected PortBlockItem(PortModel model, RegistryGroupHolder groupHolder) {
        // The block is fetched from the group holder when the item is built, so the block must
        // already be registered by then.
        super(groupHolder.getBlock().get(), new Properties());
        this.model = model;
    }

    @Override
    public PortModel getModel() {
        return model;
    }

    @Override
    public Component getName(ItemStack stack) {
        Component name = model.displayName();
        return name != null ? name : super.getName(stack);
    }
}
