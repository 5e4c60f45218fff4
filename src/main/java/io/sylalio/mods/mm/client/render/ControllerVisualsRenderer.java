/*
 * Draws a controller's attached visuals each frame. Filled fluid volumes come first, then
 * FxRenderer draws the effects, then GeoBridge draws the geo model. For fluids, renderFluidVolume
 * decides for each cell which faces are exposed and how far the fill reaches, and face emits the
 * vertices. The culling hooks widen or drop the render box so a large build keeps drawing after
 * the controller block leaves view.
 */
package io.sylalio.mods.mm.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.sylalio.mods.mm.client.fx.FxRenderer;
import io.sylalio.mods.mm.client.fx.FxSettings;
import io.sylalio.mods.mm.client.fx.studio.EffectStudio;
import io.sylalio.mods.mm.client.geo.GeoBridge;
import io.sylalio.mods.mm.client.geo.GeoModelConfig;
import io.sylalio.mods.mm.controller.machine.register.ControllerState;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.controller.machine.register.ModelDisplay;
import io.sylalio.mods.mm.structure.attachment.visuals.EffectVisual;
import io.sylalio.mods.mm.structure.attachment.visuals.FluidVolumeState;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Renders the visuals of a built multiblock on its controller: fluid volumes,
 * effects and the geo model. {@link #shouldRenderOffScreen} plus
 * {@link #getRenderBoundingBox} keep the whole build in view while any part of
 * it is on screen.
 */
public class ControllerVisualsRenderer implements BlockEntityRenderer<MachineControllerBlockEntity> {

    /**
     * Floor for the alpha byte of the fluid tint: 160 out of 255, so a tint with a lower alpha
     * still draws at this opacity.
     */
    private static final int MIN_ALPHA = 0xA0;

    @Override
    public void render(MachineControllerBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // Fluid tint and light are both read from the level, so nothing is drawn without one.
        if (be.getLevel() == null) {
            return;
        }
        for (var volume : be.getFluidVolumes()) {
            // Skips volumes with no fluid or no bounds, and volumes whose fill is not positive;
            // the negated comparison also rejects a NaN fill.
            if (volume.getFluid().isEmpty() || !(volume.getFill() > 0) || volume.getBounds() == null) {
                continue;
            }
            renderFluidVolume(be, volume, pose, buffers);
        }
        FxRenderer.render(be, partialTick, pose, buffers);
        renderGeoModel(be, pose, buffers, light, partialTick);
    }

    /** Renders the controller's geo model, offset and turned to the block's
     *  facing. Hidden while the multiblock is unformed. */
    private void renderGeoModel(MachineControllerBlockEntity be, PoseStack pose, MultiBufferSource buffers,
                                int light, float partialTick) {
        BlockState blockState = be.getBlockState();
        // Both properties are read with getValue below, which throws for a property the state
        // lacks, so a state missing either draws no model.
        if (!blockState.hasProperty(ControllerState.PROPERTY)
                || !blockState.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return;
        }
        ControllerState state = blockState.getValue(ControllerState.PROPERTY);
        if (state == ControllerState.UNFORMED) {
            return;
        }
        var config = be.geoModel();
        GeoBridge bridge = GeoBridge.get();
        // GeoBridge.get can return null, so the model is skipped when no bridge is present, as
        // well as when there is no config or the display is HIDDEN.
        if (config == null || bridge == null || be.getModelDisplay() == ModelDisplay.HIDDEN) {
            return;
        }
        Direction facing = blockState.getValue(HorizontalDirectionalBlock.FACING);
        double[] offset = config.worldOffset(facing);
        // Glowing models ignore world light. Other models sample light at the block holding the
        // offset origin, not at the controller: offset (2,0,0) from a controller at (10,64,10)
        // samples (12,64,10).
        int modelLight = light;
        if (config.glow()) {
            modelLight = LightTexture.FULL_BRIGHT;
        } else {
            net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.containing(
                    be.getBlockPos().getX() + 0.5 + offset[0], be.getBlockPos().getY() + offset[1],
                    be.getBlockPos().getZ() + 0.5 + offset[2]);
            modelLight = LevelRenderer.getLightColor(be.getLevel(), at);
        }
        // The transforms act on the model in reverse order. The last translate centres the model's
        // unit block on the origin, 0.01 lower than exact, then the model is scaled, turned about
        // Y and moved to the offset point above the block centre. Push and pop keep these
        // transforms out of later rendering.
        pose.pushPose();
        pose.translate(0.5 + offset[0], offset[1], 0.5 + offset[2]);
        pose.mulPose(Axis.YP.rotationDegrees(config.modelYRot(facing)));
        pose.scale(config.scale(), config.scale(), config.scale());
        pose.translate(-0.5, -0.51, -0.5);
        bridge.render(be, config, state, pose, buffers, modelLight, partialTick);
        pose.popPose();
    }

    /** Emits a quad for each exposed face of every filled cell, clipped to the
     *  fill level, with V following world height so partial cells keep the
     *  texture's proportions instead of squashing it. */
    private void renderFluidVolume(MachineControllerBlockEntity be, FluidVolumeState volume,
                                   PoseStack pose, MultiBufferSource buffers) {
        FluidStack fluid = volume.getFluid();
        IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fluid.getFluid());
        // One still-texture sprite from the block atlas is shared by every face of the volume.
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ext.getStillTexture(fluid));
        Vec3 centerPos = volume.getBounds().getCenter();
        // The bounds centre is added as an offset to the controller position, so centre (1.5, 2.5,
        // -0.5) from a controller at (0,64,0) picks block (1,66,-1) for tint and light.
        BlockPos centerBlock = be.getBlockPos().offset(
                (int) Math.floor(centerPos.x), (int) Math.floor(centerPos.y), (int) Math.floor(centerPos.z));
        // The alpha step below raises only the top byte and keeps the RGB bits. The unsigned shift
        // keeps the alpha positive: 0x40FF0000 becomes 0xA0FF0000, while 0xFF3366CC stays
        // unchanged.
        int color = ext.getTintColor(fluid.getFluid().defaultFluidState(), be.getLevel(), centerBlock);
        // Enforce a minimum alpha so the fluid stays visible.
        color = (Math.max(color >>> 24, MIN_ALPHA) << 24) | (color & 0xFFFFFF);
        int packed = LevelRenderer.getLightColor(be.getLevel(), centerBlock);
        int fluidLight = fluid.getFluid().getFluidType().getLightLevel(fluid);
        // Block light is the larger of the world's block light and the fluid's own light level,
        // and sky light stays as sampled, so a fluid emitting 15 in a dark spot gets full block
        // light.
        int light = LightTexture.pack(Math.max(LightTexture.block(packed), fluidLight), LightTexture.sky(packed));

        // The cell set is probed for neighbours while getCells is iterated. Both hold packed
        // BlockPos longs, as the BlockPos.getX and offset calls on them need.
        var cells = volume.getCellSet();
        boolean gas = volume.isGas();
        float level = volume.getLevel();

        // Every face goes into the translucent buffer so the tint's alpha blends. The pose is not
        // changed inside the loop, so its last entry is read once.
        VertexConsumer vc = buffers.getBuffer(RenderType.translucent());
        PoseStack.Pose last = pose.last();
        for (long cell : volume.getCells()) {
            int cx = BlockPos.getX(cell), cy = BlockPos.getY(cell), cz = BlockPos.getZ(cell);
            // A liquid fills each cell upward to level and a gas fills downward to it. With level
            // 65.25, liquid cell 65 spans 65 to 65.25 and gas cell 65 spans 65.25 to 66.
            float fillBottom = gas ? Math.max(cy, level) : cy;
            float fillTop = gas ? cy + 1 : Math.min(cy + 1, level);
            // Skips cells the level does not reach. With level 65.25, liquid cell 66 gets bottom
            // 66 and top 65.25, and gas cell 64 gets bottom 65.25 and top 65.
            if (fillBottom >= fillTop) {
                continue;
            }
            // A side face is drawn only where the neighbouring cell is not in the volume, so walls
            // shared by two cells inside the volume never get quads.
            boolean negX = cells.contains(BlockPos.offset(cell, -1, 0, 0));
            boolean posX = cells.contains(BlockPos.offset(cell, 1, 0, 0));
            boolean negZ = cells.contains(BlockPos.offset(cell, 0, 0, -1));
            boolean posZ = cells.contains(BlockPos.offset(cell, 0, 0, 1));
            boolean negY = cells.contains(BlockPos.offset(cell, 0, -1, 0));
            boolean posY = cells.contains(BlockPos.offset(cell, 0, 1, 0));
            // A liquid top is also drawn when the level ends inside this cell even though a cell
            // above is in the volume: level 65.25 draws the top of cell 65 beside a cell 66. A gas
            // does the same for its bottom face.
            boolean drawTop = gas ? !posY : (!posY || !(level > cy + 1));
            boolean drawBottom = gas ? (!negY || !(level < cy)) : !negY;

            // The box covers the whole block horizontally and only the clipped fill range
            // vertically.
            float x0 = cx, x1 = cx + 1, y0 = fillBottom, y1 = fillTop, z0 = cz, z1 = cz + 1;
            if (drawTop) {
                face(vc, last, sprite, color, light, Direction.UP, cx, cy, cz, x0, y0, z0, x1, y1, z1);
            }
            if (drawBottom) {
                face(vc, last, sprite, color, light, Direction.DOWN, cx, cy, cz, x0, y0, z0, x1, y1, z1);
            }
            if (!negX) {
                face(vc, last, sprite, color, light, Direction.WEST, cx, cy, cz, x0, y0, z0, x1, y1, z1);
            }
            if (!posX) {
                face(vc, last, sprite, color, light, Direction.EAST, cx, cy, cz, x0, y0, z0, x1, y1, z1);
            }
            if (!negZ) {
                face(vc, last, sprite, color, light, Direction.NORTH, cx, cy, cz, x0, y0, z0, x1, y1, z1);
            }
            if (!posZ) {
                face(vc, last, sprite, color, light, Direction.SOUTH, cx, cy, cz, x0, y0, z0, x1, y1, z1);
            }
        }
    }

    /** Emits one quad of the box, with corners ordered so the quad faces {@code dir}. */
    private static void face(VertexConsumer vc, PoseStack.Pose last, TextureAtlasSprite sprite, int color, int light,
                             Direction dir, int cx, int cy, int cz,
                             float x0, float y0, float z0, float x1, float y1, float z1) {
        // The switch covers all six Direction constants, so it needs no default arm.
        float[][] corners = switch (dir) {
            case UP -> new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case DOWN -> new float[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case NORTH -> new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        for (float[] c : corners) {
            float u, v;
            // UVs are local to the cell, from 0 to 1. Top and bottom faces map x and z, north and
            // south faces map x, and east and west faces map z. On side faces v falls as height
            // rises, so a liquid filled to 0.25 gets v from 0.75 to 1 and shows the bottom quarter
            // of the texture.
            switch (dir.getAxis()) {
                case Y -> { u = c[0] - cx; v = c[2] - cz; }
                case Z -> { u = c[0] - cx; v = 1 - (c[1] - cy); }
                default -> { u = c[2] - cz; v = 1 - (c[1] - cy); }
            }
            // getU and getV map the local 0 to 1 values into the sprite's region of the atlas, and
            // the normal goes through the same pose as the position.
            vc.addVertex(last, c[0], c[1], c[2])
                    .setColor(color)
                    .setUv(sprite.getU(u), sprite.getV(v))
                    .setLight(light)
                    .setNormal(last, dir.getStepX(), dir.getStepY(), dir.getStepZ());
        }
    }

    /**
     * A controller with none of the three visual sources keeps the default on-screen test.
     */
    @Override
    public boolean shouldRenderOffScreen(MachineControllerBlockEntity be) {
        // Keep the whole visual body rendering even when the controller block itself is off screen.
        return be.getVisualBounds() != null
                || be.geoModel() != null
                || EffectStudio.effects(be) != null;
    }

    /**
     * Render distance: the effect view distance plus a margin, at least 96 blocks.
     */
    public int getViewDistance() {
        // An effect view distance of 64 gives 80, which is raised to 96; a distance of 128 gives
        // 144.
        return Math.max(96, FxSettings.viewDistance() + 16);
    }

    /**
     * Geo models are never culled; enabled effects widen the visual bounds;
     * otherwise the visual bounds, or the default box when there are none.
     */
    @Override
    public AABB getRenderBoundingBox(MachineControllerBlockEntity be) {
        if (be.geoModel() != null) {
            return AABB.INFINITE;
        }
        AABB bounds = be.getVisualBounds();
        // Effects count only while FxRenderer is enabled, so with it disabled a controller that
        // has effects falls back to its plain visual bounds.
        var effects = FxRenderer.enabled() ? EffectStudio.effects(be) : null;
        if (effects != null) {
            // The effect instance works out the box from the controller position and the visual
            // bounds, which can be null at this point.
            return FxRenderer.instance(be, effects).renderBounds(be.getBlockPos(), bounds);
        }
        return bounds != null ? bounds : BlockEntityRenderer.super.getRenderBoundingBox(be);
    }
}
