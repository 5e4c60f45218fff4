/*
 * Lets AE2 link the linker item and the Multiblock Tool to a grid by storing a network position on
 * the stack. link builds a NetworkPos from the AE2 GlobalPos, leaving its third field null. link
 * and unlink both pick the storage by item type, and unlink clears it by storing null.
 */
package io.sylalio.mods.mm.compat.ae2;

import appeng.api.features.IGridLinkableHandler;

import io.sylalio.mods.mm.networklink.LinkData;
import io.sylalio.mods.mm.tool.MultiblockToolItem;
import io.sylalio.mods.mm.tool.ToolData;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * AE2 grid-link handler for the linker item and the Multiblock Tool.
 */
public class LinkerGridLinkable implements IGridLinkableHandler {

    @Override
    public boolean canLink(ItemStack stack) {
        // Only these two item types are accepted, so the other methods treat any stack that is not
        // a Multiblock Tool as a linker.
        return stack.getItem() instanceof LinkerItem
                || stack.getItem() instanceof MultiblockToolItem;
    }

    @Override
    public void link(ItemStack stack, GlobalPos pos) {
        LinkData.NetworkPos network = new LinkData.NetworkPos(pos.dimension(), pos.pos(), null);
        Item item = stack.getItem();
        if (item instanceof MultiblockToolItem) {
            ToolData.setNetwork(stack, network);
        } else {
            LinkerItem.setNetwork(stack, network);
        }
    }

    @Override
    public void unlink(ItemStack stack) {
        Item item = stack.getItem();
        if (item instanceof MultiblockToolItem) {
            // Storing null stands for "not linked".
            ToolData.setNetwork(stack, null);
        } else {
            LinkerItem.setNetwork(stack, null);
        }
    }
}
