package io.sylalio.mods.mm.piece.modifier;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.piece.StructurePieceSetupMetadata;
import io.sylalio.mods.mm.structure.StructureModel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A rule a layout key adds to its cells beyond the block or port it asks for, read from the key's
 * {@code "modifiers"} by the first {@link MMStructurePieceModifierType} that claims it.
 */
public abstract class StructurePieceModifier {

    /** The modifier's name in messages. */
    public abstract String getId();

    /** Checks the modifier against the blocks its key takes when the structure loads; throws to refuse the structure. */
    public abstract void validateSetup(StructurePieceSetupMetadata meta, List<Block> requiredBlocks);

    /** Whether the cell at pos (absolute) meets the rule. */
    public abstract boolean formed(Level level, BlockPos pos, StructureModel model, Rotation rotation);

    /** The state a builder or preview places, changed as the rule needs. */
    public abstract BlockState modifyBlockState(BlockState state, BlockEntity be, BlockPos pos);

    /** The block entity a builder or preview places, changed as the rule needs. */
    public abstract BlockEntity modifyBlockEntity(BlockState state, BlockEntity be, BlockPos pos);

    /** Adds what the rule expects at pos to a report of a cell that did not form. */
    public abstract JsonObject debugExpected(Level level, BlockPos pos, StructureModel model, Rotation rotation, JsonObject json);

    /** Adds what stands at pos, as far as the rule looks, to the same report. */
    public abstract JsonObject debugFound(Level level, BlockPos pos, StructureModel model, Rotation rotation, JsonObject json);
}
