// Stand-in for Minecraft's BlockAndTintGetter: block states plus light. Without a light engine the sky is
// fully lit and blocks give no light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? 15 : 0;
    }
}
