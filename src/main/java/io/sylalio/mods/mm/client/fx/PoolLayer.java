/*
 * Reads pool settings, then `create` takes the drip columns running from anchor `at` to `to`,
 * marks each as pooled and hands them to `Pools`. `Pools.update` turns each column's swirl and,
 * for visible columns, moves the pool level toward a balance of inflow against draining, spawning
 * ripples through `shared.ripples`. `render` builds concentric ring outlines whose radius grows
 * with the square root of the level and joins neighbouring rings into quads. Level, swirl and
 * ripple timing are kept on the `FxColumn` objects, not in the layer.
 */
package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Pools where drip columns land: an irregular, slowly churning disc per column
 * that fills with the inflow and drains over time, spawning ripples while fed.
 * Drawn as rings of an outline with a swirling texture.
 */
public final class PoolLayer implements FxLayer {

    /** Outline points per ring. */
    private static final int POINTS = 22;

    /**
     * Radius fraction per ring from center to rim; the last ring repeats the rim so `GROW` can
     * push it out into a thin edge band.
     */
    private static final double[] RINGS = {0D, 0.50D, 0.88D, 1D, 1D};
    /**
     * Fixed outward distance added only to the outermost ring.
     */
    private static final double[] GROW = {0D, 0D, 0D, 0D, 0.022D};
    /**
     * Color shade per ring, darkest at the center and rim.
     */
    private static final double[] SHADE = {0.62D, 0.80D, 0.90D, 0.62D, 0.55D};
    /**
     * Alpha per ring before scaling; the last ring's 0 fades the edge band to transparent.
     */
    private static final double[] RING_ALPHA = {245D, 240D, 225D, 190D, 0D};

    private final String at;
    private final @Nullable String to;
    private final ResourceLocation texture;
    private final int color;
    private final boolean portColor;
    /** Use the port fluid's still sprite; otherwise the layer's own texture. */
    private final boolean portTexture;
    /**
     * When set, pools draw at full brightness instead of sampled light.
     */
    private final boolean glow;
    /**
     * The radius is `base` plus `size` times the root of the level; `fill` and `drain` are the
     * level's rates.
     */
    private final double alpha, size, base, fill, drain;
    private final FxValue swirl;
    /**
     * Defaults to true when the key is absent.
     */
    private final boolean hideWhenBlocked;
    /** Point indices skipped by {@code skip} — see {@link FxSkip}. */
    private final int[] skip;

    private PoolLayer(JsonObject json) {
        this.skip = FxSkip.parse(json);
        this.at = json.has("at") ? json.get("at").getAsString() : "drips";
        this.to = json.has("to") ? json.get("to").getAsString() : "floor";
        this.texture = FxTexture.required(json, "pool");
        this.color = FxColor.parse(json, "color", 0xFFFFFF);
        this.portColor = FxColor.port(json);
        this.portTexture = FxColor.portTexture(json);
        this.glow = json.has("glow") && json.get("glow").getAsBoolean();
        this.alpha = number(json, "alpha", 1D);
        this.size = number(json, "size", 0.21D);
        this.base = number(json, "base", 0.05D);
        this.fill = number(json, "fill", 0.55D);
        this.drain = number(json, "drain", 0.16D);
        this.swirl = FxValue.parse(json, "swirl", 0D);
        this.hideWhenBlocked = !json.has("hide_when_blocked") || json.get("hide_when_blocked").getAsBoolean();
    }

    public static PoolLayer parse(JsonObject json) {
        return new PoolLayer(json);
    }

    private static double number(JsonObject json, String key, double fallback) {
        return json.has(key) ? json.get(key).getAsDouble() : fallback;
    }

    /**
     * The swirl's turn speed. Left unset, it follows the intensity.
     */
    private double swirlSpeed(double intensity) {
        // Both ends at 0, which is also the default, selects the automatic speed: intensity 1
        // gives 0.12 + 0.55 = 0.67.
        if (swirl.idle() == 0D && swirl.working() == 0D) {
            return 0.12D + 0.55D * intensity;
        }
        return swirl.at(intensity);
    }

    @Override
    public @Nullable State create(FxShared shared) {
        // Skipped columns are removed first; a null result means no state at all.
        FxColumn[] columns = FxSkip.keep(shared.columns(at, to), skip);
        if (columns == null) return null;

        for (FxColumn c : columns) {
            // Marked as pooled even when there is no landing; such columns only log a warning and
            // stay hidden through `visible`.
            c.hasPool = true;
            if (!c.hasLanding()) {
                FxLog.warnOnce("Pool layer: drip point {} of '{}' has no landing height ('to': '{}')",
                        c.index, at, to);
            }
        }
        return new Pools(shared, columns);
    }

    private boolean visible(FxColumn c) {
        // Needs a block above and a landing, and a clear landing unless `hide_when_blocked` is
        // false.
        return c.blockAbove && c.hasLanding()
                && (!hideWhenBlocked || c.landingClear);
    }

    /** Pool levels per column and the ring geometry to draw them. */
    private final class Pools implements State {
        private final FxShared shared;
        private final FxColumn[] columns;

        /**
         * Scratch outline per ring and point, overwritten for each column on every render.
         */
        private final double[][] xs = new double[RINGS.length][POINTS], zs = new double[RINGS.length][POINTS];
        /** Texture coordinates per ring and outline point. */
        private final float[][] us = new float[RINGS.length][POINTS], vs = new float[RINGS.length][POINTS];
        private final int[] colors = new int[RINGS.length];
        private @Nullable RenderType renderType;

        Pools(FxShared shared, FxColumn[] columns) {
            this.shared = shared;
            this.columns = columns;
        }

        @Override
        public @Nullable String problem(double intensity) {
            return FxColumn.problem(columns, true, false, hideWhenBlocked);
        }

        @Override
        public void update(FxContext ctx) {
            double turnSpeed = swirlSpeed(ctx.intensity.now());
            for (FxColumn c : columns) {
                // Swirl turns for every column; the level changes only for visible ones.
                c.swirl += ctx.dt * turnSpeed;
                if (!visible(c)) continue;
                // The rate is fill × inflow × (1 − p) − drain × p, which settles at p =
                // fill·inflow / (fill·inflow + drain); with the defaults and inflow 1 that is 0.55
                // / 0.71 ≈ 0.77.
                c.pool += ctx.dt * (fill * c.inflow * (1D - c.pool) - drain * c.pool);
                // Held in [0.035, 1], so a drained pool keeps a small disc.
                c.pool = Math.max(0.035D, Math.min(1D, c.pool));
                // Ripples need inflow above 0.15, the scheduled time reached, and a ripple layer
                // present; the next one comes 0.16 to 0.38 later.
                if (c.inflow > 0.15D && ctx.time >= c.nextRipple && shared.ripples != null) {
                    shared.ripples.spawn(ctx.time, c.x, c.z,
                            0.35D + 0.4D * Math.min(1D, c.inflow), c);
                    c.nextRipple = ctx.time + 0.16D + 0.22D * shared.random.nextDouble();
                }
            }
        }

        @Override
        public void render(FxContext ctx) {
            VertexConsumer vc = null;
            // The sprite is used only with `portTexture` and can still be null when the context
            // has no still sprite.
            FxFluidSprite sprite = portTexture ? ctx.portStill : null;
            int tint = FxColor.pick(portColor, color, ctx, sprite);
            ctx.intensity.now();
            for (FxColumn c : columns) {
                if (!visible(c)) continue;
                // The buffer is fetched on the first visible column, and the texture's render type
                // is cached.
                if (vc == null) {
                    if (sprite != null) {
                        vc = ctx.buffers.getBuffer(FxFluidSprite.renderType(false));
                    } else {
                        if (renderType == null) renderType = RenderType.entityTranslucent(texture);
                        vc = ctx.buffers.getBuffer(renderType);
                    }
                }
                double p = c.pool;
                // Level 0.25 with the defaults gives 0.05 + 0.21 × 0.5 = 0.155.
                double r = base + size * Math.sqrt(p);
                // Lifted 0.012 above the landing height.
                double y = c.landing() + 0.012D;
                // A full pool (p = 1) scales ring alphas by 0.92 × fade × alpha.
                double a0 = (0.62D + 0.30D * Math.sqrt(p)) * ctx.fade * alpha;
                for (int k = 0; k < RINGS.length; k++) {
                    colors[k] = FxColor.argb((int) (RING_ALPHA[k] * a0), tint, SHADE[k]);
                }

                double turn = c.swirl;
                double ph = c.phase;
                // Per-column texture center, shifted by up to 0.12 from the middle.
                double uo = 0.5D + 0.12D * Math.cos(ph), vo = 0.5D + 0.12D * Math.sin(ph);

                double[] cos = FxTrig.cos(POINTS), sin = FxTrig.sin(POINTS);
                // At nonzero LOD every second point is used; 22 is even, so the outline still
                // closes.
                int step = ctx.lod == 0 ? 1 : 2;
                for (int i = 0; i < POINTS; i += step) {
                    double a = i * Math.PI * 2D / POINTS;
                    // Irregular blobby outline from a few low-frequency lobes,
                    // slowly changing over time and slightly different per drip.
                    double shape = 1D + 0.16D * Math.sin(2D * a + ph + 0.21D * ctx.time)
                            + 0.11D * Math.sin(3D * a + ph * 2.3D - 0.13D * ctx.time)
                            + 0.07D * Math.sin(5D * a + ph * 3.1D + 0.33D * ctx.time)
                            + 0.12D * (FxNoise.value(i * 0.7D + ph * 5D, 21L) - 0.5D);
                    for (int k = 0; k < RINGS.length; k++) {
                        double rr = r * RINGS[k] * shape + GROW[k];
                        xs[k][i] = c.x + cos[i] * rr;
                        zs[k][i] = c.z + sin[i] * rr;
                        // Inner rings twist further with the swirl (factor 1.15 at the center,
                        // 0.15 at the rim), giving the churn.
                        double ta = a + turn * (1.15D - RINGS[k]);
                        // Texture radius is half the world radius around the shifted center.
                        double tr = rr * 0.5D;
                        double pu = uo + Math.cos(ta) * tr;
                        double pv = vo + Math.sin(ta) * tr;
                        // Sprite coordinates map the local 0–1 range into the sprite's atlas
                        // region.
                        us[k][i] = sprite == null ? (float) pu : sprite.u(pu);
                        vs[k][i] = sprite == null ? (float) pv : sprite.v(pv);
                    }
                }
                // Light is sampled half a block above the landing.
                int light = glow ? LightTexture.FULL_BRIGHT : c.lightAt(c.landing() + 0.5D);
                // Each of the four bands between neighbouring rings becomes a strip of quads.
                for (int k = 0; k < RINGS.length - 1; k++) {
                    for (int i = 0; i < POINTS; i += step) {
                        // Wraps the last used point back to point 0 to close the loop.
                        int j = (i + step) % POINTS;
                        FxMesh.vertex(vc, ctx.pose, xs[k][i], y, zs[k][i],
                                us[k][i], vs[k][i], colors[k], light, 0D, 1D, 0D);
                        FxMesh.vertex(vc, ctx.pose, xs[k + 1][i], y, zs[k + 1][i],
                                us[k + 1][i], vs[k + 1][i], colors[k + 1], light, 0D, 1D, 0D);
                        FxMesh.vertex(vc, ctx.pose, xs[k + 1][j], y, zs[k + 1][j],
                                us[k + 1][j], vs[k + 1][j], colors[k + 1], light, 0D, 1D, 0D);
                        FxMesh.vertex(vc, ctx.pose, xs[k][j], y, zs[k][j],
                                us[k][j], vs[k][j], colors[k], light, 0D, 1D, 0D);
                    }
                }
            }
        }
    }
}
