/*
 * Turns a list of planned block states into GPU vertex buffers and draws them see-through over the
 * world. rebuild loads the ghosts into a HologramLevel and tessellates each model into one
 * BufferBuilder per entry of LAYERS (over its own ByteBufferBuilder), translated relative to origin.
 * It then uploads the non-empty results. draw replays the buffers each frame with a camera offset, the given alpha and the depth
 * test off. The buffers are released only in close, which rebuild also calls first.
 */
package io.sylalio.mods.mm.client.tool;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.sylalio.mods.mm.builder.AssemblyPlanner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;

/**
 * The planned structure baked into {@link VertexBuffer}s, one per {@link RenderType} layer, always
 * torn down whole on rebuild.
 *
 * <p>Coordinates are relative to the plan's first-planned position and fed as a per-frame
 * translation, so rebuilding after a re-plan doesn't depend on the player's current camera position.
 */
final class HologramMesh {

    /** The block layers baked and drawn, in draw order. */
    private static final RenderType[] LAYERS = {
            RenderType.solid(), RenderType.cutoutMipped(), RenderType.cutout(), RenderType.translucent()
    };

    /**
     * Only layers that received vertices get an entry, and draw treats an empty map as nothing to
     * draw.
     */
    private final Map<RenderType, VertexBuffer> buffers = new HashMap<>();
    /**
     * Reused across rebuilds and cleared each time.
     */
    private final HologramLevel level = new HologramLevel();
    /**
     * close leaves this value as it was; only the next non-empty rebuild overwrites it.
     */
    private BlockPos origin = BlockPos.ZERO;

    /** Bakes {@code ghosts} into this mesh, replacing any previous contents. Empty clears it. */
    void rebuild(List<AssemblyPlanner.Planned> ghosts) {
        // Frees the old buffers first, so an empty ghost list leaves the mesh empty.
        close();
        if (ghosts.isEmpty()) {
            return;
        }
        // Cleared before loading so that only this plan's states are visible to the model queries
        // and tessellation below.
        level.clear();
        for (AssemblyPlanner.Planned ghost : ghosts) {
            // Full states on the fake level, a block entity only where the key's modifiers change it.
            level.put(ghost.pos(), ghost.state(), ghost.modifiers());
        }
        // Vertices are baked relative to the first ghost's position.
        origin = ghosts.get(0).pos();

        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        ModelBlockRenderer renderer = dispatcher.getModelRenderer();
        RandomSource random = RandomSource.create();
        PoseStack poseStack = new PoseStack();
        Map<RenderType, BufferBuilder> builders = new HashMap<>();
        Map<RenderType, ByteBufferBuilder> memory = new HashMap<>();
        for (RenderType layer : LAYERS) {
            // Each layer gets its own memory and builder in QUADS mode with the same vertex format.
            ByteBufferBuilder bytes = new ByteBufferBuilder(layer.bufferSize());
            memory.put(layer, bytes);
            builders.put(layer, new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK));
        }
        for (AssemblyPlanner.Planned ghost : ghosts) {
            BlockState state = ghost.state();
            // The state still sits in the fake level but contributes no vertices.
            if (state.getRenderShape() != RenderShape.MODEL) {
                // No baked model to render.
                continue;
            }
            BlockPos pos = ghost.pos();
            BakedModel model = dispatcher.getBlockModel(state);
            // The seed uses the absolute position, not the relative offset. random is reseeded
            // with it before asking for render types, and the same seed goes to tessellation.
            long seed = state.getSeed(pos);
            poseStack.pushPose();
            // Example: origin (10, 64, -3) and ghost (12, 65, -3) give an offset of (2, 1, 0), so
            // the baked coordinates stay small.
            poseStack.translate(pos.getX() - origin.getX(), pos.getY() - origin.getY(),
                    pos.getZ() - origin.getZ());
            try {
                ModelData data = model.getModelData(level, pos, state, ModelData.EMPTY);
                random.setSeed(seed);
                for (RenderType layer : model.getRenderTypes(state, random, data)) {
                    BufferBuilder builder = builders.get(layer);
                    // Render types outside LAYERS are dropped.
                    if (builder == null) {
                        continue;
                    }
                    renderer.tesselateBlock(level, model, state, pos, poseStack, builder,
                            true, random, seed, OverlayTexture.NO_OVERLAY, data, layer);
                }
            } catch (RuntimeException ignored) {
                // Best effort: one broken model must not blank the whole hologram.
            }
            // Pops even after a caught exception, so the push and pop stay balanced for the next
            // ghost.
            poseStack.popPose();
        }

        for (Map.Entry<RenderType, BufferBuilder> entry : builders.entrySet()) {
            // Every builder is built, even an empty one, so none is left open; an empty one builds
            // no mesh and gets no VertexBuffer.
            MeshData mesh = entry.getValue().build();
            if (mesh != null) {
                // Upload pattern: bind, upload the mesh (which frees it), then unbind before
                // storing the buffer.
                VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
                vbo.bind();
                vbo.upload(mesh);
                VertexBuffer.unbind();
                buffers.put(entry.getKey(), vbo);
            }
            memory.get(entry.getKey()).close();
        }
    }

    void draw(PoseStack poseStack, Matrix4f projection, Vec3 camera, float alpha) {
        if (buffers.isEmpty()) {
            return;
        }
        // Pushes onto the caller's stack and pops at the end, so the caller's pose is left
        // unchanged.
        poseStack.pushPose();
        // Move the origin-relative mesh into camera-relative space.
        poseStack.translate(origin.getX() - camera.x, origin.getY() - camera.y,
                origin.getZ() - camera.z);
        // Captured after the translation. Example: origin x 100 and camera x 98.5 shift the mesh
        // by 1.5.
        Matrix4f modelView = poseStack.last().pose();
        LightTexture lightTexture = Minecraft.getInstance().gameRenderer.lightTexture();
        // Paired with the call on lightTexture after the loop.
        lightTexture.turnOnLightLayer();
        for (RenderType layer : LAYERS) {
            VertexBuffer vbo = buffers.get(layer);
            if (vbo == null) {
                continue;
            }
            // Setup and teardown are paired for each layer, so one layer's state does not carry
            // into the next.
            layer.setupRenderState();
            ShaderInstance shader = RenderSystem.getShader();
            // A layer with no shader bound is skipped but still torn down.
            if (shader != null) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // The ghost is drawn through real terrain.
                RenderSystem.disableDepthTest();
                RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
                vbo.bind();
                vbo.drawWithShader(modelView, projection, shader);
                VertexBuffer.unbind();
                // Resets the color and re-enables the depth test, so later rendering is neither
                // tinted nor drawn through terrain.
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                RenderSystem.enableDepthTest();
            }
            layer.clearRenderState();
        }
        lightTexture.turnOffLightLayer();
        poseStack.popPose();
    }

    void close() {
        // After clear the map is empty, so calling close again does nothing.
        for (VertexBuffer vbo : buffers.values()) {
            vbo.close();
        }
        buffers.clear();
    }
}
