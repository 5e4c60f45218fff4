/*
 * Extends RenderType only to reach its protected shader, texture and state shards. It caches one
 * render type per texture and blend mode, so repeated calls hand back the same instance.
 */
package io.sylalio.mods.mm.client.fx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Render types of the effects that vanilla lacks: sprites sampled smoothly, without hard pixel edges. */
public final class FxRenderTypes extends RenderType {
    /**
     * Kept apart from the additive cache because the same texture yields a different type for each
     * blend mode.
     */
    private static final Map<ResourceLocation, RenderType> SOFT = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> SOFT_ADDITIVE = new HashMap<>();

    /**
     * Private and never called; the class is not instantiated.
     */
    private FxRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                          boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    /** A translucent or additive type whose texture is blurred (bilinear), one per texture. */
    public static RenderType soft(ResourceLocation texture, boolean additive) {
        // The texture shard's true flag asks for blurred sampling. Culling is off so quads show
        // from both sides, and only colour is written, leaving depth untouched.
        return (additive ? SOFT_ADDITIVE : SOFT).computeIfAbsent(texture, t -> create(
            additive ? "mm_fx_soft_additive" : "mm_fx_soft", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 1536, false, true,
            CompositeState.builder()
                .setShaderState(additive ? RENDERTYPE_EYES_SHADER : RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                .setTextureState(new TextureStateShard(t, true, false))
                .setTransparencyState(additive ? ADDITIVE_TRANSPARENCY : TRANSLUCENT_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setLightmapState(LIGHTMAP)
                .setOverlayState(OVERLAY)
                .setWriteMaskState(COLOR_WRITE)
                .createCompositeState(false)));
    }
}
