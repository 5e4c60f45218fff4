/*
 * Keeps a short list of expanding rings and draws each as a flat band on the pool surface below
 * its column. The layer reads its settings from JSON once and then holds them fixed. create puts a
 * Ripples state into shared.ripples, where other code can add rings through spawn. Each update
 * drops rings older than life, and render draws the rest as a ring of SIDES quads whose radius
 * grows with age.
 */
package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Expanding rings at a column's landing point, drawn on the pool surface where the stream strikes. */
public final class RippleLayer implements FxLayer {
    /**
     * Quad count per ring; the loop reads cos[s + 1] at s = SIDES - 1, so FxTrig arrays hold at
     * least SIDES + 1 entries.
     */
    private static final int SIDES = 16;

    private final ResourceLocation texture;
    private final int color;
    private final boolean portColor, portTexture, glow;
    private final double alpha;
    private final double life;
    private final double width;
    private final double speed;
    private final int max;

    private RippleLayer(JsonObject json) {
        texture = FxTexture.required(json, "ripple");
        color = FxColor.parse(json, "color", 0xFFFFFF);
        portColor = FxColor.port(json);
        portTexture = FxColor.portTexture(json);
        glow = json.has("glow") && json.get("glow").getAsBoolean();
        alpha = number(json, "alpha", 1.0);
        // Floored at 0.05 so age / life stays finite; a life of 0 becomes 0.05.
        life = Math.max(0.05, number(json, "life", 0.55));
        width = number(json, "width", 0.014);
        speed = number(json, "speed", 0.42);
        // Sets the array size of every Ripples state, kept between 1 and 256 after truncation:
        // 1000 gives 256, 0 gives 1, 3.9 gives 3.
        max = Math.max(1, Math.min(256, (int) number(json, "max", 32)));
    }

    public static RippleLayer parse(JsonObject json) {
        return new RippleLayer(json);
    }

    private static double number(JsonObject json, String key, double fallback) {
        return json.has(key) ? json.get(key).getAsDouble() : fallback;
    }

    @Override
    public State create(FxShared shared) {
        Ripples ripples = new Ripples();
        if (shared.ripples != null) {
            // A second ripple layer replaces the first in shared.ripples, while the earlier state
            // is still returned for its own layer.
            FxLog.warnOnce("Effect has more than one ripple layer; only the last one is used");
        }
        shared.ripples = ripples;
        return ripples;
    }

    /**
     * Parallel arrays of length max, of which only the first count slots are live; being an inner
     * class, it reads the layer's settings directly.
     */
    public final class Ripples implements State {
        private final double[] t0 = new double[max];
        private final double[] x = new double[max];
        private final double[] z = new double[max];
        private final double[] strength = new double[max];
        private final FxColumn[] column = new FxColumn[max];
        private int count;
        private RenderType renderType;

        public void clear() {
            // Clears the column references so cleared slots do not hold on to columns.
            for (int i = 0; i < count; i++) column[i] = null;
            count = 0;
        }

        public void spawn(double time, double px, double pz, double power, FxColumn source) {
            // When all slots are full, a new ripple is dropped rather than replacing the oldest.
            if (count == max) return;
            int i = count++;
            t0[i] = time; x[i] = px; z[i] = pz; strength[i] = power; column[i] = source;
        }

        @Override
        public void update(FxContext ctx) {
            // Compacts live rings to the front in their original order; with life 0.55 at time 10,
            // a ring from 9.4 (age 0.6) is removed.
            int write = 0;
            for (int i = 0; i < count; i++) {
                if (ctx.time - t0[i] > life) continue;
                t0[write] = t0[i]; x[write] = x[i]; z[write] = z[i]; strength[write] = strength[i]; column[write] = column[i];
                write++;
            }
            // Nulls the column references left in the freed tail slots.
            for (int i = write; i < count; i++) column[i] = null;
            count = write;
        }

        @Override
        public void render(FxContext ctx) {
            if (ctx.lod >= 2) return;
            VertexConsumer vc = null;
            FxFluidSprite sprite = portTexture ? ctx.portStill : null;
            // Without a fluid sprite, UVs take a small fixed patch of the layer texture; with one,
            // they take the 0.4 to 0.45 part of the sprite.
            float ua = sprite == null ? 0.1F : sprite.u(0.4), ub = sprite == null ? 0.12F : sprite.u(0.45);
            float va = sprite == null ? 0.1F : sprite.v(0.4), vb = sprite == null ? 0.12F : sprite.v(0.45);
            for (int i = 0; i < count; i++) {
                FxColumn c = column[i];
                double age = ctx.time - t0[i];
                // Skips rings stamped with a later time and columns with no pool or a blocked
                // landing.
                if (age < 0 || age > life || !c.hasPool || !c.landingClear) continue;
                double f = age / life;
                // The ring grows with age and strength but stays within the pool's surface radius
                double reach = 0.05 + 0.23 * Math.sqrt(c.pool);
                // With pool 1, reach is 0.28 and the cap is 0.2856; with speed 0.42, age 0.3 and
                // strength 1, rr = 0.015 + 0.126 = 0.141.
                double rr = Math.min(reach * 1.02, 0.015 + speed * age * Math.sqrt(strength[i]));
                // With strength 1, f 0.5, fade 1 and alpha 1, this gives 110 * 0.354 = 38; a value
                // under 3 skips the ring before any buffer is fetched.
                int a = (int) (110 * strength[i] * Math.pow(1.0 - f, 1.5) * ctx.fade * alpha);
                if (a < 3) continue;
                // The buffer is fetched once, for the first ring that draws, and the texture
                // render type is cached on the state.
                if (vc == null) {
                    vc = sprite != null ? ctx.buffers.getBuffer(FxFluidSprite.renderType(false)) : ctx.buffers.getBuffer(renderType != null ? renderType : (renderType = RenderType.entityTranslucent(texture)));
                }
                int col = FxColor.argb(a, FxColor.pick(portColor, color, ctx, sprite), 1.25);
                int light = glow ? LightTexture.FULL_BRIGHT : c.lightAt(c.landing() + 0.5);
                double y = c.landing() + 0.017;
                // Clamped to 0 so a young ring narrower than width draws as a filled disc.
                double ri = Math.max(0, rr - width);
                double[] cos = FxTrig.cos(SIDES), sin = FxTrig.sin(SIDES);
                for (int s = 0; s < SIDES; s++) {
                    // Each side emits inner, outer, next outer and next inner corners with an
                    // upward normal.
                    FxMesh.vertex(vc, ctx.pose, x[i] + cos[s] * ri, y, z[i] + sin[s] * ri, ua, va, col, light, 0, 1, 0);
                    FxMesh.vertex(vc, ctx.pose, x[i] + cos[s] * rr, y, z[i] + sin[s] * rr, ub, va, col, light, 0, 1, 0);
                    FxMesh.vertex(vc, ctx.pose, x[i] + cos[s + 1] * rr, y, z[i] + sin[s + 1] * rr, ub, vb, col, light, 0, 1, 0);
                    FxMesh.vertex(vc, ctx.pose, x[i] + cos[s + 1] * ri, y, z[i] + sin[s + 1] * ri, ua, vb, col, light, 0, 1, 0);
                }
            }
        }
    }
}
