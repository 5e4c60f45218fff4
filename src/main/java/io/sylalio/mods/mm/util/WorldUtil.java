package io.sylalio.mods.mm.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Level look-ups that may load what they look at. */
public final class WorldUtil {

    private WorldUtil() {
    }

    /** The block entity at pos; on the server this loads its chunk if it is not loaded. */
    @Nullable
    public static BlockEntity getBlockEntity(BlockPos pos, ServerLevel level) {
        return level.getBlockEntity(pos);
    }
}
