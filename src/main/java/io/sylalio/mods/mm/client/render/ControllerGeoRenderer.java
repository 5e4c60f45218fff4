package io.sylalio.mods.mm.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.sylalio.mods.mm.client.geo.GeoBridge;
import io.sylalio.mods.mm.client.geo.GeoModelConfig;
import io.sylalio.mods.mm.controller.machine.register.ControllerState;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.controller.machine.register.ModelDisplay;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Renders the configured geo model of a formed machine over its controller
 * block through {@link GeoBridge}; rendering is skipped when no bridge is available.
 */
public class ControllerGeoRenderer implements BlockEntityRenderer<BlockEntity> {
        public ControllerGeoRenderer() {
        }

        @Override
        public void m_6922_(BlockEntity blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers,
                            int light, int overlay) {
                // Only machine controllers carry the geo model and model-display settings read
                // below.
                if (!(blockEntity instanceof MachineControllerBlockEntity be)) return;
                BlockState blockState = be.m_58900_();
                // Both properties are read below, so states lacking either are skipped rather than
                // rendered.
                if (!blockState.m_61138_(ControllerState.PROPERTY) || !blockState.m_61138_((Property<?>) HorizontalDirectionalBlock.f_54117_)) {
                        return;
                }
                ControllerState state = blockState.m_61143_(ControllerState.PROPERTY);
                // Any state other than unformed renders, and that state is passed on to the
                // bridge.
                if (state == ControllerState.UNFORMED) return;

                GeoModelConfig config = be.geoModel();
                GeoBridge bridge = GeoBridge.get();
                // A configured model is still skipped while the display mode is hidden.
                if (config == null || bridge == null || be.getModelDisplay() == ModelDisplay.HIDDEN) return;

                Direction facing = blockState.m_61143_(HorizontalDirectionalBlock.f_54117_);
                // This offset is used both to place the model and to choose where light is
                // sampled, so the two stay in step.
                double[] offset = config.worldOffset(facing);
                // Glowing models render at full brightness.
                int modelLight = config.glow() ? 0xF000F0 : lightAt(be, offset, light);

                pose.m_85836_();
                // Shifting to the block centre before rotating and scaling, then shifting back,
                // turns and scales the model about the block centre.
                pose.m_85837_(0.5 + offset[0], offset[1], 0.5 + offset[2]);
                pose.m_252781_(Axis.f_252436_.m_252977_(config.modelYRot(facing)));
                pose.m_85841_(config.scale(), config.scale(), config.scale());
                pose.m_85837_(-0.5, -0.51, -0.5);

                bridge.render(be, config, state, pose, buffers, modelLight);

                // Pairs with the call at the start of the transform so the pose is restored for
                // later renderers.
                pose.m_85849_();
        }

        /** Samples the light at the offset position, falling back to the given light when there is no level. */
        private static int lightAt(MachineControllerBlockEntity be, double[] offset, int fallback) {
                if (be.m_58904_() == null) return fallback;
                // Samples at the block centre plus the offset, the same spot the model is placed
                // at.
                BlockPos at = BlockPos.m_274561_(
                                be.m_58899_().m_123341_() + 0.5 + offset[0],
                                be.m_58899_().m_123342_() + offset[1],
                                be.m_58899_().m_123343_() + 0.5 + offset[2]);
                return LevelRenderer.m_109541_(be.m_58904_(), at);
        }

        @Override
        public boolean m_5932_(BlockEntity blockEntity) {
                return blockEntity instanceof MachineControllerBlockEntity be && be.geoModel() != null;
        }

        /** View distance for the model. */
        @Override
        public int m_142163_() {
                return 96;
        }
}
