/*
 * Reads one JSON block into fixed droplet settings, and each state from create holds up to max
 * droplets in parallel arrays, registering itself on the shared object so other code can spawn
 * drops into it. Positions are computed in closed form from each drop's age, not stepped. update
 * removes drops that reached their column's landing height, raising the pool and spawning a ripple
 * where the landing is a clear pool. render draws the rest as lathed teardrops.
 */
package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

// Falling droplets that splash into the pool of the column they land on.
public final class DropsLayer implements FxLayer {

    private final ResourceLocation texture;
    private final int color;
    private final boolean portColor;
    private final boolean portTexture;
    private final boolean glow;
    private final double alpha;
    private final double gravity;
    private final int max;
    private final double stretch;
    private final double splash;

    private DropsLayer(JsonObject j) {
        texture = FxTexture.required(j, "drops");
        color = FxColor.parse(j, "color", 0xFFFFFF);
        portColor = FxColor.port(j);
        portTexture = FxColor.portTexture(j);
        glow = j.has("glow") && j.get("glow").getAsBoolean();
        alpha = num(j, "alpha", 0.96);
        gravity = num(j, "gravity", 9.81);
        // The value is truncated by the int cast, then clamped to 1..256, so 0 becomes 1 and 1000
        // becomes 256.
        max = Math.max(1, Math.min(256, (int) num(j, "max", 48)));
        stretch = num(j, "stretch", 0.06);
        splash = num(j, "splash", 0.12);
        // The check runs after every field is read, so parse throws for a zero or negative
        // gravity.
        if (gravity <= 0) throw new IllegalArgumentException("drops 'gravity' must be above 0");
    }

    public static DropsLayer parse(JsonObject j) { return new DropsLayer(j); }

    private static double num(JsonObject j, String k, double def) {
        return j.has(k) ? j.get(k).getAsDouble() : def;
    }

    @Override
    public FxLayer.State create(FxShared shared) {
        var d = new Drops(shared);
        // A later drops layer replaces the earlier state in shared.drops, so any spawns made
        // through shared.drops reach only the last one.
        if (shared.drops != null) FxLog.warnOnce("Effect has more than one drops layer; only the last one is used");
        shared.drops = d;
        return d;
    }

    public final class Drops implements FxLayer.State {
        private final FxShared shared;

        /**
         * Entries 0..count-1 stay in spawn order, oldest first, because remove shifts the later
         * entries down instead of swapping.
         */
        private final double[] t0 = new double[max];
        private final double[] x0 = new double[max];
        private final double[] y0 = new double[max];
        private final double[] z0 = new double[max];
        private final double[] vy = new double[max];
        private final double[] vx = new double[max];
        private final double[] vz = new double[max];
        private final double[] size = new double[max];
        private final FxColumn[] column = new FxColumn[max];

        private int count;
        private RenderType renderType;

        /**
         * These are scratch profile rings reused for every drop in render.
         */
        private final double[] radius = new double[5];
        private final double[] dy = new double[5];

        Drops(FxShared shared) {
            this.shared = shared;
        }

        public void clear() {
            for (int i = 0; i < count; i++) column[i] = null;
            count = 0;
        }

        public void spawn(double now, double x, double y, double z, double vyDown, double vxW, double vzW, double s, FxColumn c) {
            // When the arrays are full the oldest drop is evicted. With max 48, the 49th spawn
            // drops the first.
            if (count == max) remove(0);
            int i = count++;
            t0[i] = now; x0[i] = x; y0[i] = y; z0[i] = z;
            vy[i] = vyDown; vx[i] = vxW; vz[i] = vzW;
            size[i] = s; column[i] = c;
        }

        private void remove(int i) {
            int last = count - 1;
            // Only the n entries after i shift left. Removing the last entry copies nothing.
            int n = last - i;
            System.arraycopy(t0, i + 1, t0, i, n);
            System.arraycopy(x0, i + 1, x0, i, n);
            System.arraycopy(y0, i + 1, y0, i, n);
            System.arraycopy(z0, i + 1, z0, i, n);
            System.arraycopy(vy, i + 1, vy, i, n);
            System.arraycopy(vx, i + 1, vx, i, n);
            System.arraycopy(vz, i + 1, vz, i, n);
            System.arraycopy(size, i + 1, size, i, n);
            System.arraycopy(column, i + 1, column, i, n);
            column[last] = null;
            count = last;
        }

        private double age(int i, double now) {
            // Clamped so a drop whose start time is after now stays at its start point.
            return Math.max(0.0, now - t0[i]);
        }

        private double y(int i, double now) {
            double a = age(i, now);
            // vy is positive downward. With y0 = 10, vy = 1, gravity = 9.81 and age 1, y = 10 − 1
            // − 4.905 = 4.095.
            return y0[i] - vy[i] * a - 0.5 * gravity * a * a;
        }

        @Override
        public void update(FxContext c) {
            // Iterating backwards lets remove(i) shift later entries without skipping any
            // unvisited drop.
            for (int i = count - 1; i >= 0; i--) {
                FxColumn col = column[i];
                // The 0.01 margin counts drops just above the landing height as landed.
                if (y(i, c.time) > col.landing() + 0.01) continue;

                double a = age(i, c.time);
                if (col.hasPool && col.landingClear) {
                    // The pool grows by splash times size relative to 0.04, times the remaining
                    // headroom, and is capped at 1. With pool 0.5, size 0.04 and splash 0.12, it
                    // becomes 0.56.
                    col.pool = Math.min(1, col.pool + splash * (size[i] / 0.04) * (1 - col.pool));
                    if (shared.ripples != null) {
                        // The ripple goes at the drop's horizontal position at landing. A size of
                        // 0.045 gives 0.95 as the last argument.
                        shared.ripples.spawn(c.time, x0[i] + vx[i] * a, z0[i] + vz[i] * a,
                                0.55 + 0.4 * (size[i] / 0.045), col);
                    }
                }
                remove(i);
            }
        }

        @Override
        public void render(FxContext c) {
            if (count == 0) return;

            FxFluidSprite sprite = portTexture ? c.portFlowing : null;
            // The render type is built on first use and cached.
            if (renderType == null) renderType = RenderType.entityTranslucentCull(texture);
            VertexConsumer buf = c.buffers.getBuffer(sprite != null ? FxFluidSprite.renderType(true) : renderType);
            // With alpha 0.96 and fade 1, the alpha byte is 244, because the cast truncates 244.8.
            int col = FxColor.argb((int) (255 * alpha * c.fade), FxColor.pick(portColor, color, c, sprite), 1);

            for (int i = 0; i < count; i++) {
                double a = age(i, c.time);
                double px = x0[i] + vx[i] * a;
                double py = y(i, c.time);
                double pz = z0[i] + vz[i] * a;
                // Drops still above the column top are not drawn.
                if (py > column[i].top) continue;

                // Teardrop profile, stretched vertically with the fall speed.
                double speed = vy[i] + gravity * a;
                double base = size[i] * 0.5;
                // The stretch term is capped at 1.1, so half is at most 2.1 × base. With speed 10
                // and stretch 0.06, half = 1.6 × base.
                double half = base * (1.0 + Math.min(1.1, speed * stretch));
                // The tip is at +half, the widest ring at the centre, and the blunter bottom at
                // −0.75 × half.
                radius[0] = 0;       dy[0] = half;
                radius[1] = base * 0.55; dy[1] = half * 0.5;
                radius[2] = base;     dy[2] = 0;
                radius[3] = base * 0.85; dy[3] = -half * 0.5;
                radius[4] = 0;       dy[4] = -half * 0.75;

                // Glowing drops use full brightness. Others sample the column's light at their
                // height, and size × 37 mod 1 gives each drop its own fractional value.
                FxMesh.lathe(buf, c.pose, px, py, pz, radius, dy, 5, 5,
                        col, glow ? LightTexture.FULL_BRIGHT : column[i].lightAt(py),
                        size[i] * 37.0 % 1.0, t0[i], sprite);
            }
        }
    }
}
