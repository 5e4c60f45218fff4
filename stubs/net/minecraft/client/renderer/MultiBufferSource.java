// Stand-in for Minecraft's MultiBufferSource: hands out a vertex buffer per render type. The immediate
// source counts the vertices it was given and how many it drew, by render type, when a batch ended.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** The map is kept by reference: types added to it later get fixed buffers too. */
    static BufferSource immediateWithBuffers(Map<RenderType, ByteBufferBuilder> fixed, ByteBufferBuilder shared) {
        return new BufferSource(shared, fixed);
    }

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, ByteBufferBuilder> fixedBuffers;
        private final Map<RenderType, Counter> pending = new LinkedHashMap<>();
        /** Vertices drawn by every endBatch so far, in all and by render type. */
        public long drawnVertices;
        private final Map<RenderType, Long> drawn = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer, Map<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return pending.computeIfAbsent(type, t -> new Counter());
        }

        public void endBatch(RenderType type) {
            Counter c = pending.remove(type);
            if (c != null) drawnVertices += c.vertices;
        }

        public void endBatch() {
            pending.forEach((type, c) -> {
                drawnVertices += c.vertices;
                drawn.merge(type, c.vertices, Long::sum);
            });
            pending.clear();
        }

        public long drawn(RenderType type) {
            return drawn.getOrDefault(type, 0L);
        }
    }

    /** A buffer that counts vertices. */
    class Counter implements VertexConsumer {
        public long vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
