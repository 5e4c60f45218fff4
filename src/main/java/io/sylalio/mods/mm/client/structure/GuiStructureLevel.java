package io.sylalio.mods.mm.client.structure;

import io.sylalio.mods.mm.piece.modifier.StructurePieceModifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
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

    /** Puts a block; one with piece modifiers gets its block entity, as the modifiers make it show (a FramedBlocks camo). */
    public void put(BlockPos pos, BlockState state, List<StructurePieceModifier> modifiers) {
        pos = pos.immutable();
        states.put(pos, state);
        BlockEntity blockEntity = modifiers.isEmpty() || !(state.getBlock() instanceof EntityBlock block) ? null : block.newBlockEntity(pos, state);
        if (blockEntity == null) {
            blockEntities.remove(pos);
            return;
        }
        for (StructurePieceModifier modifier : modifiers) {
            blockEntity = modifier.modifyBlockEntity(state, blockEntity, pos);
        }
        blockEntities.put(pos, blockEntity);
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
