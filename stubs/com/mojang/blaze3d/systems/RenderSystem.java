// Stand-in for Minecraft's RenderSystem: GPU state. Nothing here touches a GPU; it keeps the shader a
// render type set up and the shader colour, so callers can read them back.
package com.mojang.blaze3d.systems;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;

public final class RenderSystem {
    @Nullable private static ShaderInstance shader;
    private static final float[] SHADER_COLOR = {1, 1, 1, 1};

    private RenderSystem() {
    }

    @Nullable
    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShader(@Nullable ShaderInstance instance) {
        shader = instance;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }
}
