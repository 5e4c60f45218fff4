// Stand-in for Minecraft's BlockAndTintGetter: block states plus light. Without a light engine the sky is
// fully lit and blocks give no light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? 15 : 0;
    }

    /** The light at pos: the sky's less the darkening, or the block light when brighter. */
    default int getRawBrightness(BlockPos pos, int darkening) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - darkening, getBrightness(LightLayer.BLOCK, pos));
    }

    /** How much a face is darkened, as the overworld shades block faces. */
    default float getShade(net.minecraft.core.Direction direction, boolean shade) {
        if (!shade) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case EAST, WEST -> 0.6F;
        };
    }
}
