// Stand-in for Minecraft's VertexBuffer: uploaded vertices drawn on request. Nothing reaches a GPU; every
// draw adds its vertex count to drawnVertices, so a run can tell what was drawn.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    /** Vertices drawn by every buffer so far. */
    public static long drawnVertices;
    private int vertices;

    public VertexBuffer(Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    /** Takes the mesh's vertices and closes it. */
    public void upload(MeshData mesh) {
        vertices = mesh.drawState().vertexCount();
        mesh.close();
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        drawnVertices += vertices;
    }

    @Override
    public void close() {
        vertices = 0;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
