package io.sylalio.mods.mm.structure.layout;

import net.minecraft.core.BlockPos;

/** A layout piece at its position, relative to the controller. */
public record PositionedLayoutPiece(BlockPos pos, StructureLayoutPiece piece) {
}
