package io.sylalio.mods.mm.builder;

import net.minecraft.world.level.block.Block;

/**
 * A camo a framed structure piece wants: the block it shows, on the framed block's second part when
 * secondary (double framed blocks).
 */
public record FramedCamo(Block block, boolean secondary) {
}
