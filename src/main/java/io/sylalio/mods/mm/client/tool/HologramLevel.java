/*
 * Lighting overrides on top of GuiStructureLevel so ghost blocks are baked with constant
 * brightness. Per-face shade comes from a fixed table, and both light queries return 15 whatever
 * the layer or position.
 */
package io.sylalio.mods.mm.client.tool;

import io.sylalio.mods.mm.client.structure.GuiStructureLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LightLayer;

/**
 * The fake level {@link HologramMesh} tessellates ghost blocks against: full light everywhere and a
 * fixed shade per face direction, so the real level is never consulted.
 */
final class HologramLevel extends GuiStructureLevel {

    @Override
    public float getShade(Direction direction, boolean shade) {
        // Fixed directional shade so the ghost stays legible; unshaded faces are full bright.
        if (!shade) {
            return 1.0F;
        }
        return switch (direction) {
            // The switch covers every Direction, so it needs no default branch.
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case EAST, WEST -> 0.6F;
        };
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Returns 15 for any layer and any position.
        return 15;
    }

    @Override
    public int getRawBrightness(BlockPos pos, int darkening) {
        // Ignores the darkening argument and always returns 15.
        return 15;
    }
}
