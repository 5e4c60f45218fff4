// Stand-in for Minecraft's VertexConsumer: the 1.21 vertex chain. What a buffer does with it is up to the buffer.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(float x, float y, float z);

    /** The position moved by the pose's matrix. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        org.joml.Vector3f v = pose.pose().transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(v.x(), v.y(), v.z());
    }

    /** The normal turned by the pose's normal matrix. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        org.joml.Vector3f v = pose.normal().transform(x, y, z, new org.joml.Vector3f());
        return setNormal(v.x(), v.y(), v.z());
    }
}
