package io.sylalio.mods.mm.client.tool;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** The tool's settings as its pages name them. */
public final class ToolSettingsTab {
    private ToolSettingsTab() {
    }

    /** A tier row's name: its layout key and the block of its first tier, e.g. "i: Item Input". */
    public static Component rowName(String key, Map<Integer, Block> tiers) {
        Block first = tiers.values().iterator().next();
        return Component.translatable("gui.mm.tool.ports.row", key, new ItemStack(first).getHoverName());
    }
}
