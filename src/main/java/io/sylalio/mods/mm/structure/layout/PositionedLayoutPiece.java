package io.sylalio.mods.mm.structure.layout;

import io.sylalio.mods.mm.structure.StructureModel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

/** A layout piece at its position, relative to the controller. */
public record PositionedLayoutPiece(BlockPos pos, StructureLayoutPiece piece) {

    public BlockPos findAbsolutePos(BlockPos controllerPos) {
        return controllerPos.offset(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Whether the piece is in place for the controller at controllerPos. */
    public boolean formed(Level level, BlockPos controllerPos, StructureModel model, Rotation rotation) {
        return piece.formed(level, findAbsolutePos(controllerPos), model, rotation);
    }
}
