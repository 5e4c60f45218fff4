/*
 * Parses a drip layer from JSON and builds a Beads state over drip columns resolved from the 'at'
 * and 'to' anchors. update grows each column's bead value at a noisy rate that shrinks as
 * intensity rises. When a bead passes its random threshold, it spawns a drop into the shared drop
 * system and restarts. render turns the bead value into a five-ring profile that swells and then
 * necks, and lathes it under each visible column. The bead state lives on the column objects,
 * which is how update and render share it.
 */
package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Drip layer: beads grow under each drip point at a rate scaled by intensity, detach as falling drops aimed at
 * `to` (usually floor) and are drawn as a lathed bead mesh, optionally with the port fluid's flowing sprite and
 * a full-bright glow light.
 */
public final class DripLayer implements FxLayer {
    /**
     * Anchor names for the drip points and their landing heights; 'to' defaults to floor.
     */
    private final String at;
    @Nullable private final String to;
    private final ResourceLocation texture;
    private final int color;
    private final boolean portColor;
    /**
     * When set, render draws with the port's flowing fluid sprite if the context has one.
     */
    private final boolean portTexture;
    private final boolean glow;
    /**
     * A fixed alpha, unlike the FxValue rate, scaled only by the effect fade.
     */
    private final double alpha;
    private final FxValue rate;
    private final double size;
    private final double dropSize;
    /**
     * Defaults to true, so beads and drops then need a clear path to the landing.
     */
    private final boolean hideWhenBlocked;
    private final int[] skip;
    private DripLayer(JsonObject json) {
        this.skip = FxSkip.parse(json);
        this.at = json.has("at") ? json.get("at").getAsString() : "drips";
        this.to = json.has("to") ? json.get("to").getAsString() : "floor";
        this.texture = FxTexture.required(json, "drip");
        this.color = FxColor.parse(json, "color", 0xFFFFFF);
        this.portColor = FxColor.port(json);
        this.portTexture = FxColor.portTexture(json);
        // Glow defaults to false when the key is absent, unlike BeamLayer.
        this.glow = json.has("glow") && json.get("glow").getAsBoolean();
        this.alpha = number(json, "alpha", 0.96D);
        this.rate = FxValue.parse(json, "rate", 1.0D);
        this.size = number(json, "size", 0.03D);
        this.dropSize = number(json, "drop_size", 0.036D);
        this.hideWhenBlocked = !json.has("hide_when_blocked") || json.get("hide_when_blocked").getAsBoolean();
    }

    public static DripLayer parse(JsonObject json) {
        return new DripLayer(json);
    }

    private static double number(JsonObject json, String key, double fallback) {
        return json.has(key) ? json.get(key).getAsDouble() : fallback;
    }

    @Override
    public @Nullable State create(FxShared shared) {
        FxColumn[] columns = FxSkip.keep(shared.columns(this.at, this.to), this.skip);
        // If no columns come back, the layer produces no state.
        if (columns == null) {
            return null;
        }
        // Columns without a landing only trigger a warning: they stay in the array but visible()
        // rejects them, so their beads grow yet never show or drop.
        for (FxColumn column : columns) {
            if (!column.hasLanding()) {
                FxLog.warnOnce("Drip layer: drip point {} of '{}' has no landing height ('to': '{}')", column.index, this.at, this.to);
            }
        }
        return new Beads(shared, columns);
    }

    /** A bead is shown only with a block above, a landing below and, when hideWhenBlocked, a clear path to it. */
    private boolean visible(FxColumn c) {
        return c.blockAbove && c.hasLanding() && (!this.hideWhenBlocked || c.pathClear);
    }

    private final class Beads implements State {
        private final FxShared shared;
        private final FxColumn[] columns;
        /** Bead profile rings (radius and height offset), reused scratch. */
        private final double[] radius = new double[5];
        private final double[] dy = new double[5];
        @Nullable private RenderType renderType;

        Beads(FxShared shared, FxColumn[] columns) {
            this.shared = shared;
            this.columns = columns;
        }

        @Override
        public @Nullable String problem(double intensity) {
            String problem = FxColumn.problem(this.columns, true, DripLayer.this.hideWhenBlocked, false);
            return problem != null ? problem : intensity > 0.5D ? "drip_working" : null;
        }

        @Override
        public void update(FxContext ctx) {
            double ws = ctx.intensity.now();
            double scale = DripLayer.this.rate.at(ws);
            // Columns with no block above neither grow nor drop.
            for (FxColumn c : this.columns) {
                if (!c.blockAbove) {
                    continue;
                }
                // growth rate wanders slowly with noise and slows as intensity rises
                double r = c.idleRate * (0.75D + 0.5D * FxNoise.value(ctx.time * 0.07D, c.seed + 5L)) * scale;
                // At full intensity growth is cut to 15 percent, since with ws 1 the factor 1 -
                // 0.85 is 0.15.
                c.bead += ctx.dt * r * (1.0D - 0.85D * ws);
                if (c.bead < c.beadThreshold) {
                    continue;
                }
                // the bead detaches as a falling drop, then restarts with a fresh random threshold
                if (DripLayer.this.visible(c) && this.shared.drops != null) {
                    // The drop starts just below the column top, with a size between dropSize and
                    // 4/3 of dropSize.
                    this.shared.drops.spawn(ctx.time, c.x, c.top - 0.05D, c.z, 0.25D, 0.0D, 0.0D,
                        DripLayer.this.dropSize + DripLayer.this.dropSize / 3.0D * this.shared.random.nextDouble(),
                        c);
                }
                // Restarting at 0.04 rather than 0 leaves a small bead showing; the new threshold
                // falls in [0.85, 1.15).
                c.bead = 0.04D;
                c.beadThreshold = 0.85D + 0.3D * this.shared.random.nextDouble();
            }
        }

        @Override
        public void render(FxContext ctx) {
            // LOD 2 and above draws no beads; LOD 0 uses six sides and LOD 1 uses four.
            if (ctx.lod >= 2) {
                return;
            }
            // The buffer is fetched only once a visible column is found, so a layer with no
            // visible columns never touches a buffer.
            VertexConsumer vc = null;
            int sides = ctx.lod == 0 ? 6 : 4;
            FxFluidSprite sprite = DripLayer.this.portTexture ? ctx.portFlowing : null;
            // One colour is shared by all beads; the sprite, if any, is passed into the colour
            // pick.
            int col = FxColor.argb((int) (255.0D * DripLayer.this.alpha * ctx.fade),
                FxColor.pick(DripLayer.this.portColor, DripLayer.this.color, ctx, sprite), 1.0D);
            for (FxColumn c : this.columns) {
                if (!DripLayer.this.visible(c)) {
                    continue;
                }
                double b = Math.max(0.0D, c.bead);
                // Example: size 0.03 and bead 0.5 give 0.012 + 0.03 × 0.794 ≈ 0.036.
                double rb = DripLayer.this.size * 0.4D + DripLayer.this.size * Math.cbrt(b); // grows with the cube root of the bead
                rb = Math.max(rb, c.rootRadius * 1.15D); // never thinner than the root
                double neck = b > 0.7D ? (b - 0.7D) / 0.3D * rb * 1.3D : 0.0D; // past 0.7 the bead stretches into a neck
                // The rings run from the attachment at offset 0 down to a zero-radius tip; at bead
                // 1.0 the neck is 1.3 rb, which moves the tip from -2 rb to -3.3 rb.
                this.radius[0] = rb * 0.95D;
                this.dy[0] = 0.0D;
                this.radius[1] = rb * 1.05D;
                this.dy[1] = -rb * 0.75D;
                this.radius[2] = rb * 0.85D;
                this.dy[2] = -rb * 1.35D - neck * 0.55D;
                this.radius[3] = rb * 0.45D;
                this.dy[3] = -rb * 1.8D - neck;
                this.radius[4] = 0.0D;
                this.dy[4] = -rb * 2.0D - neck;
                if (vc == null) {
                    // The fluid-sprite path uses FxFluidSprite's render type; otherwise the
                    // layer's own texture type is created once and cached.
                    if (sprite != null) {
                        vc = ctx.buffers.getBuffer(FxFluidSprite.renderType(true));
                    } else {
                        if (this.renderType == null) {
                            this.renderType = RenderType.entityTranslucentCull(DripLayer.this.texture);
                        }
                        vc = ctx.buffers.getBuffer(this.renderType);
                    }
                }
                // full brightness when glowing, else the light half a block below the top
                FxMesh.lathe(vc, ctx.pose, c.x, c.top - 0.002D, c.z, this.radius, this.dy, 5, sides, col,
                    DripLayer.this.glow ? LightTexture.FULL_BRIGHT : c.lightAt(c.top - 0.5D),
                    c.index * 0.25D, ctx.time * 0.05D, sprite);
            }
        }
    }
}
