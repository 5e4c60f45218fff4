// Stand-in for Minecraft's BufferBuilder (1.21): vertices written into a ByteBufferBuilder in one mode and
// format; here it counts them, and build() gives their MeshData, or null when there were none.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.MultiBufferSource;

import org.jetbrains.annotations.Nullable;

public class BufferBuilder extends MultiBufferSource.Counter {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Nullable
    public MeshData build() {
        return vertices == 0 ? null : new MeshData(new MeshData.DrawState(format, (int) vertices, mode));
    }
}
