// Stand-in for Minecraft's BlockEntityRenderer, with NeoForge's render bounding box: draws a block
// entity each frame it is in view.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay);

    default boolean shouldRenderOffScreen(T blockEntity) {
        return false;
    }

    /** Blocks from the camera within which it draws. */
    default int getViewDistance() {
        return 64;
    }

    /** The box that must be in view for it to draw: its own block. */
    default AABB getRenderBoundingBox(T blockEntity) {
        return new AABB(0, 0, 0, 1, 1, 1).move(blockEntity.getBlockPos());
    }
}
