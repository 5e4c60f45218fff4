package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

/**
 * Shared colour parsing and colour maths for effect layers, so every effect
 * reads and shades colours the same way.
 */
public final class FxColor {

    private FxColor() {
    }

    /** Hex colour with a fallback for absent keys. */
    public static int parse(final JsonObject json, final String key, final int fallback) {
        // A missing key returns the fallback; a present key must parse.
        if (!json.has(key)) return fallback;
        String text = json.get(key).getAsString().trim();
        if (text.startsWith("#")) text = text.substring(1);
        // Exactly six hex digits after an optional '#', with no alpha, so "#7a0a0a" gives
        // 0x7A0A0A.
        if (text.length() != 6) {
            throw new IllegalArgumentException("'" + key + "' must be a colour like #7a0a0a");
        }
        return Integer.parseInt(text, 16);
    }

    /** {@code "port_color": true} — use the live port colour. */
    public static boolean port(final JsonObject json) {
        return json.has("port_color") && json.get("port_color").getAsBoolean();
    }

    /** {@code "port_texture": true} — take the texture from the port. */
    public static boolean portTexture(final JsonObject json) {
        return json.has("port_texture") && json.get("port_texture").getAsBoolean();
    }

    /**
     * With a sprite, the port tint always wins; otherwise the choice falls back
     * to the port-colour rule below.
     */
    public static int pick(final boolean port, final int own, final FxContext ctx,
                           @Nullable final FxFluidSprite sprite) {
        // The sprite path ignores both the port flag and the layer's own colour.
        return sprite != null ? ctx.portTint : pick(port, own, ctx);
    }

    /** The port colour when asked for and known, otherwise the layer's own. */
    public static int pick(final boolean port, final int own, final FxContext ctx) {
        return port && ctx.portColor >= 0 ? ctx.portColor : own;
    }

    /** BT.601 brightness, 0..1. */
    public static double luminance(final int rgb) {
        // Weights sum to 1, so white gives 1.0 and 0x808080 about 0.502.
        return ((rgb >> 16 & 0xFF) * 0.299 + (rgb >> 8 & 0xFF) * 0.587 + (rgb & 0xFF) * 0.114) / 255.0;
    }

    /**
     * Premultiply for additive pipelines, which ignore alpha: the colour itself
     * fades, and the result is fully opaque.
     */
    public static int additive(final int alpha, final int rgb) {
        // Alpha is clamped first so out-of-range input cannot spill into other channels.
        final int a = Math.max(0, Math.min(255, alpha));
        final int r = (rgb >> 16 & 0xFF) * a / 255;
        final int g = (rgb >> 8 & 0xFF) * a / 255;
        final int b = (rgb & 0xFF) * a / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Scales each channel of an RGB colour by {@code shade}, clamped to 0..255,
     * and attaches the given alpha.
     */
    public static int argb(final int alpha, final int rgb, final double shade) {
        final int a = Math.max(0, Math.min(255, alpha));
        // Shade may exceed 1 (EmitterLayer allows up to 2), so channels clamp at 255. 0x808080 at
        // shade 2 gives 0xFFFFFF.
        final int r = (int) Math.max(0.0, Math.min(255.0, (rgb >> 16 & 0xFF) * shade));
        final int g = (int) Math.max(0.0, Math.min(255.0, (rgb >> 8 & 0xFF) * shade));
        final int b = (int) Math.max(0.0, Math.min(255.0, (rgb & 0xFF) * shade));
        return a << 24 | r << 16 | g << 8 | b;
    }
}
