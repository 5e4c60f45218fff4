// Stand-in for Minecraft's LevelRenderer: the packed light of a block, and a box's twelve edges as lines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        // Vanilla also raises block light to the block's own emission and gives emissive blocks
        // full brightness; this stub packs stored light only.
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }

    /** The box's twelve edges, two vertices each, in the colour given. */
    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha) {
        int color = (int) (alpha * 255) << 24 | (int) (red * 255) << 16 | (int) (green * 255) << 8 | (int) (blue * 255);
        double[] xs = {box.minX, box.maxX}, ys = {box.minY, box.maxY}, zs = {box.minZ, box.maxZ};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                edge(poseStack, consumer, color, xs[0], ys[i], zs[j], xs[1], ys[i], zs[j]);
                edge(poseStack, consumer, color, xs[i], ys[0], zs[j], xs[i], ys[1], zs[j]);
                edge(poseStack, consumer, color, xs[i], ys[j], zs[0], xs[i], ys[j], zs[1]);
            }
        }
    }

    private static void edge(PoseStack poseStack, VertexConsumer consumer, int color, double x1, double y1, double z1, double x2, double y2, double z2) {
        PoseStack.Pose pose = poseStack.last();
        // The normal here is the raw edge vector; vanilla gives each edge a unit axis normal.
        float dx = (float) (x2 - x1), dy = (float) (y2 - y1), dz = (float) (z2 - z1);
        consumer.addVertex(pose, (float) x1, (float) y1, (float) z1).setColor(color).setNormal(pose, dx, dy, dz);
        consumer.addVertex(pose, (float) x2, (float) y2, (float) z2).setColor(color).setNormal(pose, dx, dy, dz);
    }
}
