// Stand-in for Minecraft's RenderType: a named vertex format and state. The vanilla types are kept one
// per texture.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> VANILLA = new HashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // Here the state only extends the name, setup and clear do nothing, and affectsCrumbling
        // and sortOnUpload are dropped; vanilla's composite type runs each shard's setup and
        // clear.
        return new RenderType(name + state, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
    }

    private static RenderType vanilla(String name, ResourceLocation texture) {
        return VANILLA.computeIfAbsent(name + "[" + texture + "]",
            n -> new RenderType(n, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true, () -> { }, () -> { }));
    }

    /** The block atlas's translucent layer. */
    public static RenderType translucent() {
        // Vanilla's translucent is one fixed chunk layer in the block vertex format; here it is an
        // entity-format type named after the atlas.
        return vanilla("translucent", ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png"));
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return vanilla("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return vanilla("entity_translucent", texture);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return vanilla("entity_translucent_cull", texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return vanilla("eyes", texture);
    }

    // The chunk layers and lines; setting one up puts its shader in RenderSystem.
    private static final RenderType SOLID = layer("solid", DefaultVertexFormat.BLOCK, 4194304);
    private static final RenderType CUTOUT_MIPPED = layer("cutout_mipped", DefaultVertexFormat.BLOCK, 4194304);
    private static final RenderType CUTOUT = layer("cutout", DefaultVertexFormat.BLOCK, 786432);
    private static final RenderType LINES = layer("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, 1536);

    /**
     * Setup only sets the shader; vanilla chunk layers also bind textures and the lightmap.
     */
    private static RenderType layer(String name, VertexFormat format, int bufferSize) {
        net.minecraft.client.renderer.ShaderInstance shader = new net.minecraft.client.renderer.ShaderInstance("rendertype_" + name);
        return new RenderType(name, format, name.equals("lines") ? VertexFormat.Mode.LINES : VertexFormat.Mode.QUADS, bufferSize, false, false,
            () -> com.mojang.blaze3d.systems.RenderSystem.setShader(shader), () -> com.mojang.blaze3d.systems.RenderSystem.setShader(null));
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    public int bufferSize() {
        return bufferSize;
    }

    /** The state a custom type is made of. */
    public static final class CompositeState {
        private final String description;

        private CompositeState(String description) {
            this.description = description;
        }

        public static Builder builder() {
            return new Builder();
        }

        @Override
        public String toString() {
            return description;
        }

        public static final class Builder {
            private final StringBuilder shards = new StringBuilder();

            private Builder add(RenderStateShard shard) {
                // Setters append, so setting the same kind twice lists it twice; vanilla's builder
                // keeps one value per kind.
                shards.append(shards.length() == 0 ? "" : ", ").append(shard);
                return this;
            }

            public Builder setShaderState(ShaderStateShard s) {
                return add(s);
            }

            public Builder setTextureState(TextureStateShard s) {
                return add(s);
            }

            public Builder setTransparencyState(TransparencyStateShard s) {
                return add(s);
            }

            public Builder setCullState(CullStateShard s) {
                return add(s);
            }

            public Builder setLightmapState(LightmapStateShard s) {
                return add(s);
            }

            public Builder setOverlayState(OverlayStateShard s) {
                return add(s);
            }

            public Builder setWriteMaskState(WriteMaskStateShard s) {
                return add(s);
            }

            /**
             * outline is ignored here.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState("{" + shards + "}");
            }
        }
    }
}
