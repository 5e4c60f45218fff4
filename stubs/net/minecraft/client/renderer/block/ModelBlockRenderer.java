// Stand-in for Minecraft's ModelBlockRenderer: writes a block model's quads into a vertex consumer. The
// stand-in models are full cubes: one quad per face, left out (with checkSides) where the neighbour in the
// level occludes it, shaded by the level's face shade and lit by the neighbour's light, as flat lighting does.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public class ModelBlockRenderer {
    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
                               VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int packedOverlay,
                               ModelData modelData, @Nullable RenderType renderType) {
        PoseStack.Pose pose = poseStack.last();
        for (Direction face : Direction.values()) {
            BlockPos neighbour = pos.relative(face);
            if (checkSides && level.getBlockState(neighbour).canOcclude()) continue;
            int grey = Math.round(255 * level.getShade(face, true));
            int color = 0xFF000000 | grey << 16 | grey << 8 | grey;
            int light = LevelRenderer.getLightColor(level, neighbour);
            for (float[] corner : corners(face)) {
                consumer.addVertex(pose, corner[0], corner[1], corner[2]).setColor(color).setUv(corner[3], corner[4])
                    .setOverlay(packedOverlay).setLight(light).setNormal(pose, face.getStepX(), face.getStepY(), face.getStepZ());
            }
        }
    }

    /** The face's four corners of the unit cube, with their UVs. */
    private static float[][] corners(Direction face) {
        float x = face.getStepX() > 0 ? 1 : 0, y = face.getStepY() > 0 ? 1 : 0, z = face.getStepZ() > 0 ? 1 : 0;
        return switch (face.getAxis()) {
            case X -> new float[][] {{x, 0, 0, 0, 1}, {x, 1, 0, 0, 0}, {x, 1, 1, 1, 0}, {x, 0, 1, 1, 1}};
            case Y -> new float[][] {{0, y, 0, 0, 0}, {0, y, 1, 0, 1}, {1, y, 1, 1, 1}, {1, y, 0, 1, 0}};
            case Z -> new float[][] {{0, 0, z, 0, 1}, {1, 0, z, 1, 1}, {1, 1, z, 1, 0}, {0, 1, z, 0, 0}};
        };
    }
}
