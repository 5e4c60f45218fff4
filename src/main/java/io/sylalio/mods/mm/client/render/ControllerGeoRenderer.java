/*
 * Draws a formed machine's configured geo model at its controller block, placed by the
 * controller's facing and the model's offset, rotation and scale, and hands the actual drawing to
 * GeoBridge. render leaves without drawing when the controller is unformed, has no model config,
 * has its display set to HIDDEN, or no bridge exists. lightAt supplies the light level at the
 * model's shifted position unless the model glows.
 */
package io.sylalio.mods.mm.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.sylalio.mods.mm.client.geo.GeoBridge;
import io.sylalio.mods.mm.client.geo.GeoModelConfig;
import io.sylalio.mods.mm.controller.machine.register.ControllerState;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.controller.machine.register.ModelDisplay;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the configured geo model of a formed machine over its controller
 * block through {@link GeoBridge}; rendering is skipped when no bridge is available.
 */
public class ControllerGeoRenderer implements BlockEntityRenderer<BlockEntity> {
        public ControllerGeoRenderer() {
        }

        @Override
        public void render(BlockEntity blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers,
                            int light, int overlay) {
                // Any other block entity handed to this renderer draws nothing.
                if (!(blockEntity instanceof MachineControllerBlockEntity be)) return;
                BlockState blockState = be.getBlockState();
                // Both properties are read with getValue below, so states lacking either one are
                // skipped before they are read.
                if (!blockState.hasProperty(ControllerState.PROPERTY) || !blockState.hasProperty(HorizontalDirectionalBlock.FACING)) {
                        return;
                }
                ControllerState state = blockState.getValue(ControllerState.PROPERTY);
                if (state == ControllerState.UNFORMED) return;

                GeoModelConfig config = be.geoModel();
                GeoBridge bridge = GeoBridge.get();
                // The bridge is fetched on each frame, so a bridge that is missing draws nothing
                // rather than failing.
                if (config == null || bridge == null || be.getModelDisplay() == ModelDisplay.HIDDEN) return;

                Direction facing = blockState.getValue(HorizontalDirectionalBlock.FACING);
                // The offset array holds x, y and z in indices 0, 1 and 2, and both the pose
                // translation and lightAt use it in the same way.
                double[] offset = config.worldOffset(facing);
                // Glowing models render at full brightness.
                int modelLight = config.glow() ? LightTexture.FULL_BRIGHT : lightAt(be, offset, light);

                // Every transform below sits between this push and the matching pop, so none of
                // them leak into later renderers sharing the stack.
                pose.pushPose();
                // Moving to the block centre before the rotation and scale, and then back by half
                // a block, makes both pivot on the centre; with zero offset, scale 1 and no
                // rotation, the net shift is (0, -0.51, 0).
                pose.translate(0.5 + offset[0], offset[1], 0.5 + offset[2]);
                pose.mulPose(Axis.YP.rotationDegrees(config.modelYRot(facing)));
                pose.scale(config.scale(), config.scale(), config.scale());
                pose.translate(-0.5, -0.51, -0.5);

                bridge.render(be, config, state, pose, buffers, modelLight);

                pose.popPose();
        }

        /** Samples the light at the offset position, falling back to the given light when there is no level. */
        private static int lightAt(MachineControllerBlockEntity be, double[] offset, int fallback) {
                if (be.getLevel() == null) return fallback;
                // This is the same point the pose is moved to; BlockPos.containing floors each
                // coordinate, so block x 10 with offset 1.2 gives 11.7 and samples block 11.
                BlockPos at = BlockPos.containing(
                                be.getBlockPos().getX() + 0.5 + offset[0],
                                be.getBlockPos().getY() + offset[1],
                                be.getBlockPos().getZ() + 0.5 + offset[2]);
                return LevelRenderer.getLightColor(be.getLevel(), at);
        }

        @Override
        public boolean shouldRenderOffScreen(BlockEntity blockEntity) {
                // Only controllers with a model config skip off-screen culling, since the drawn
                // model can sit offset from and larger than its block.
                return blockEntity instanceof MachineControllerBlockEntity be && be.geoModel() != null;
        }

        /** View distance for the model. */
        @Override
        public int getViewDistance() {
                // Measured in blocks.
                return 96;
        }
}
