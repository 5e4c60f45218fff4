/*
 * Turns a list of planned block states into GPU vertex buffers and draws them see-through over the
 * world. rebuild loads the ghosts into a HologramLevel and tessellates each model into one
 * BufferBuilder per entry of LAYERS, translated relative to origin. It then uploads the non-empty
 * results. draw replays the buffers each frame with a camera offset, the given alpha and the depth
 * test off. The buffers are released only in close, which rebuild also calls first.
 */
package io.sylalio.mods.mm.client.tool;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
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
import net.minecraftforge.client.model.data.ModelData;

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
            RenderType.m_110451_(), RenderType.m_110457_(), RenderType.m_110463_(), RenderType.m_110466_()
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
    private BlockPos origin = BlockPos.f_121853_;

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
            // Full states on the fake level, no block entity.
            level.put(ghost.pos(), ghost.state(), null);
        }
        // Vertices are baked relative to the first ghost's position.
        origin = ghosts.get(0).pos();

        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
        ModelBlockRenderer renderer = dispatcher.m_110937_();
        RandomSource random = RandomSource.m_216327_();
        PoseStack poseStack = new PoseStack();
        Map<RenderType, BufferBuilder> builders = new HashMap<>();
        for (RenderType layer : LAYERS) {
            // Each layer gets its own builder in QUADS mode with the same vertex format.
            BufferBuilder builder = new BufferBuilder(layer.m_110507_());
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
            builders.put(layer, builder);
        }
        for (AssemblyPlanner.Planned ghost : ghosts) {
            BlockState state = ghost.state();
            // The state still sits in the fake level but contributes no vertices.
            if (state.m_60799_() != RenderShape.MODEL) {
                // No baked model to render.
                continue;
            }
            BlockPos pos = ghost.pos();
            BakedModel model = dispatcher.m_110910_(state);
            // The seed uses the absolute position, not the relative offset. random is reseeded
            // with it before asking for render types, and the same seed goes to tessellation.
            long seed = state.m_60726_(pos);
            poseStack.m_85836_();
            // Example: origin (10, 64, -3) and ghost (12, 65, -3) give an offset of (2, 1, 0), so
            // the baked coordinates stay small.
            poseStack.m_252880_(pos.m_123341_() - origin.m_123341_(), pos.m_123342_() - origin.m_123342_(),
                    pos.m_123343_() - origin.m_123343_());
            try {
                ModelData data = model.getModelData(level, pos, state, ModelData.EMPTY);
                random.m_188584_(seed);
                for (RenderType layer : model.getRenderTypes(state, random, data)) {
                    BufferBuilder builder = builders.get(layer);
                    // Render types outside LAYERS are dropped.
                    if (builder == null) {
                        continue;
                    }
                    renderer.tesselateBlock(level, model, state, pos, poseStack, builder,
                            true, random, seed, OverlayTexture.f_118083_, data, layer);
                }
            } catch (RuntimeException ignored) {
                // Best effort: one broken model must not blank the whole hologram.
            }
            // Pops even after a caught exception, so the push and pop stay balanced for the next
            // ghost.
            poseStack.m_85849_();
        }

        for (Map.Entry<RenderType, BufferBuilder> entry : builders.entrySet()) {
            // Every builder is ended, even an empty one, so none is left open; empty results are
            // released at once without a VertexBuffer.
            BufferBuilder.RenderedBuffer rendered = entry.getValue().m_231175_();
            if (rendered.m_231199_()) {
                rendered.m_231200_();
                continue;
            }
            // Upload pattern: bind, upload the rendered data, then unbind before storing the
            // buffer.
            VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vbo.m_85921_();
            vbo.m_231221_(rendered);
            VertexBuffer.m_85931_();
            buffers.put(entry.getKey(), vbo);
        }
    }

    void draw(PoseStack poseStack, Matrix4f projection, Vec3 camera, float alpha) {
        if (buffers.isEmpty()) {
            return;
        }
        // Pushes onto the caller's stack and pops at the end, so the caller's pose is left
        // unchanged.
        poseStack.m_85836_();
        // Move the origin-relative mesh into camera-relative space.
        poseStack.m_85837_(origin.m_123341_() - camera.f_82479_, origin.m_123342_() - camera.f_82480_,
                origin.m_123343_() - camera.f_82481_);
        // Captured after the translation. Example: origin x 100 and camera x 98.5 shift the mesh
        // by 1.5.
        Matrix4f modelView = poseStack.m_85850_().m_252922_();
        LightTexture lightTexture = Minecraft.m_91087_().f_91063_.m_109154_();
        // Paired with the call on lightTexture after the loop.
        lightTexture.m_109896_();
        for (RenderType layer : LAYERS) {
            VertexBuffer vbo = buffers.get(layer);
            if (vbo == null) {
                continue;
            }
            // Setup and teardown are paired for each layer, so one layer's state does not carry
            // into the next.
            layer.m_110185_();
            ShaderInstance shader = RenderSystem.getShader();
            // A layer with no shader bound is skipped but still torn down.
            if (shader != null) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // The ghost is drawn through real terrain.
                RenderSystem.disableDepthTest();
                RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
                vbo.m_85921_();
                vbo.m_253207_(modelView, projection, shader);
                VertexBuffer.m_85931_();
                // Resets the color and re-enables the depth test, so later rendering is neither
                // tinted nor drawn through terrain.
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                RenderSystem.enableDepthTest();
            }
            layer.m_110188_();
        }
        lightTexture.m_109891_();
        poseStack.m_85849_();
    }

    void close() {
        // After clear the map is empty, so calling close again does nothing.
        for (VertexBuffer vbo : buffers.values()) {
            vbo.close();
        }
        buffers.clear();
    }
}
