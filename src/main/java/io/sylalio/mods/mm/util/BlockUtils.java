package io.sylalio.mods.mm.util;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Shared settings of the mod's blocks. */
public final class BlockUtils {

    private BlockUtils() {
    }

    /** Machine blocks: as hard to break as iron blocks. */
    public static BlockBehaviour.Properties createBlockProperties() {
        return BlockBehaviour.Properties.of().strength(5f, 6f);
    }
}
