/*
 * Links the Linker and the multiblock tool to an AE2 grid by storing the grid's dimension and
 * block position in the stack as a network position; unlinking stores null instead. The multiblock
 * tool keeps it through ToolData and every other accepted stack through LinkerItem.
 */
package io.sylalio.mods.mm.compat.ae2.linker;

import appeng.api.features.IGridLinkableHandler;

import io.sylalio.mods.mm.networklink.LinkData;
import io.sylalio.mods.mm.networklink.LinkerItem;
import io.sylalio.mods.mm.tool.MultiblockToolItem;
import io.sylalio.mods.mm.tool.ToolData;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.item.ItemStack;

/**
 * Lets the Linker and the multiblock tool be linked to an AE2 grid — the {@code IGridLinkableHandler}.
 */
public class LinkerGridLinkable implements IGridLinkableHandler {

    @Override
    public boolean canLink(ItemStack stack) {
        return stack.getItem() instanceof LinkerItem || stack.getItem() instanceof MultiblockToolItem;
    }

    @Override
    public void link(ItemStack stack, GlobalPos pos) {
        var net = new LinkData.NetworkPos(pos.dimension(), pos.pos(), null);
        // canLink admits only these two item types, so any stack that is not the multiblock tool
        // is handled as a Linker here and in unlink.
        if (stack.getItem() instanceof MultiblockToolItem) ToolData.setNetwork(stack, net);
        else LinkerItem.setNetwork(stack, net);
    }

    @Override
    public void unlink(ItemStack stack) {
        if (stack.getItem() instanceof MultiblockToolItem) ToolData.setNetwork(stack, null);
        else LinkerItem.setNetwork(stack, null);
    }
}
