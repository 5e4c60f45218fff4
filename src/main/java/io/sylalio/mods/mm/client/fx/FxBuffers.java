package io.sylalio.mods.mm.client.fx;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The shared batcher for effect geometry.
 *
 * <p>Each render type gets its own fixed buffer, allocated lazily on first use.
 * Everything batched here is flushed once, after block entities have rendered.</p>
 */
@EventBusSubscriber(modid = "mm", value = Dist.CLIENT)
public final class FxBuffers {

    /**
     * LinkedHashMap keeps the render types in first-use order.
     */
    private static final LinkedHashMap<RenderType, ByteBufferBuilder> FIXED = new LinkedHashMap<>();
    private static final MultiBufferSource.BufferSource SOURCE =
            MultiBufferSource.immediateWithBuffers(FIXED, new ByteBufferBuilder(1536));

    private static boolean used;

    /** The shared buffer source handed to effect layers. */
    static final MultiBufferSource BUFFERS = FxBuffers::buffer;

    private FxBuffers() {
    }

    private static VertexConsumer buffer(final RenderType type) {
        // Each render type gets one buffer, sized by its own bufferSize() and allocated on first
        // request.
        if (!FIXED.containsKey(type)) {
            FIXED.put(type, new ByteBufferBuilder(type.bufferSize()));
        }
        // Lets the stage handler skip the flush on frames where nothing was drawn.
        used = true;
        return SOURCE.getBuffer(type);
    }

    @SubscribeEvent
    public static void onStage(final RenderLevelStageEvent event) {
        // Flushed once per frame at this stage only; the flag is cleared before drawing.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES && used) {
            used = false;
            final long start = System.nanoTime();
            SOURCE.endBatch(); // draw every batched render type
            // Time accumulates into the stats; it is not overwritten.
            FxStats.nanos += System.nanoTime() - start;
        }
    }
}
