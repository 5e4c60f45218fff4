// Stand-in for Minecraft's RenderStateShard: named pieces of GPU state. Nothing here touches a GPU.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;

    /**
     * Only a name is kept here; vanilla shards also hold setup and clear actions that change GPU
     * state around drawing.
     */
    protected RenderStateShard(String name) {
        this.name = name;
    }

    protected static final ShaderStateShard RENDERTYPE_EYES_SHADER = new ShaderStateShard("eyes");
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard("entity_translucent");
    protected static final TransparencyStateShard ADDITIVE_TRANSPARENCY = new TransparencyStateShard("additive");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent");
    protected static final CullStateShard NO_CULL = new CullStateShard("no_cull");
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard("lightmap");
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard("overlay");
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("color_write");

    @Override
    public String toString() {
        return name;
    }

    protected static class ShaderStateShard extends RenderStateShard {
        ShaderStateShard(String name) {
            super(name);
        }
    }

    protected static class TransparencyStateShard extends RenderStateShard {
        TransparencyStateShard(String name) {
            super(name);
        }
    }

    protected static class CullStateShard extends RenderStateShard {
        CullStateShard(String name) {
            super(name);
        }
    }

    protected static class LightmapStateShard extends RenderStateShard {
        LightmapStateShard(String name) {
            super(name);
        }
    }

    protected static class OverlayStateShard extends RenderStateShard {
        OverlayStateShard(String name) {
            super(name);
        }
    }

    protected static class WriteMaskStateShard extends RenderStateShard {
        WriteMaskStateShard(String name) {
            super(name);
        }
    }

    /** A texture, sampled blurred (bilinear) or not. */
    protected static class TextureStateShard extends RenderStateShard {
        final ResourceLocation texture;
        final boolean blur;

        /**
         * mipmap is ignored here; vanilla stores it beside blur.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture[" + texture + ", blur=" + blur + "]");
            this.texture = texture;
            this.blur = blur;
        }
    }
}
