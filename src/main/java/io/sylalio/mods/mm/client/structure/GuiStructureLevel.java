package io.sylalio.mods.mm.client.structure;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A stand-alone level a structure is drawn from outside the world (previews, holograms): the blocks put
 * into it, air everywhere else, under an open sky.
 */
public class GuiStructureLevel implements BlockAndTintGetter {
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public void clear() {
        states.clear();
        blockEntities.clear();
    }

    /** Puts a block, with the block entity it shows (or none). */
    public void put(BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity) {
        states.put(pos.immutable(), state);
        if (blockEntity != null) {
            blockEntities.put(pos.immutable(), blockEntity);
        } else {
            blockEntities.remove(pos);
        }
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }
}
