/*
 * Draws falling streams as tubes along columns and also feeds per-column flow values and stray
 * drops to other effects. create takes the columns named by from and to, drops any listed in skip,
 * and gives a Track to each column that has a landing. Every part of a stream is tied to the
 * moment it left the top: the part now at depth d was released at te = time - fallTime(d), and its
 * radius and wobble come from noise sampled at te. update writes inflow and rootRadius onto each
 * column and sometimes spawns a drop into shared.drops. render samples each track at a series of
 * depths, caching the parts that depend only on depth, and emits quads around each ring.
 */
package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Falling streams drawn as tubes along each column, from the release point down to the landing. The radius follows
 * the flow at the time each part was released, thins as the stream speeds up and can break up into beads further down.
 */
public final class StreamLayer implements FxLayer {
    /**
     * Sample count at lod 0; Track arrays have one extra slot because segment k joins points k and
     * k + 1.
     */
    private static final int MAX_SEGMENTS = 44;
    private static final int MAX_FALL = 64;
    /**
     * Drops spawn only above this intensity, and it also floors the divisor that spaces them out.
     */
    private static final double BREAK_MIN_INTENSITY = 0.3;
    /**
     * A fluid sprite repeats once every two blocks of depth.
     */
    private static final double FLUID_TILES_PER_BLOCK = 0.5;

    private final String from;
    private final String to;
    private final ResourceLocation texture;
    private final int color;
    private final boolean portColor, portTexture, glow;
    private final FxValue alpha;
    private final double radius;
    private final double gravity;
    private final double startSpeed;
    private final double sway;
    private final double bulge;
    private final double flare;
    private final boolean breakup;
    private final double breakupStart;
    private final double breakupLength;
    private final double gaps;
    private final double noise;
    private final double trickle;
    private final double textureSpeed;
    private final double textureWidth;
    private final boolean hideWhenBlocked;
    private final boolean needsBlockAbove;
    private final boolean droplets;
    private final int[] skip;

    private StreamLayer(JsonObject json) {
        skip = FxSkip.parse(json);
        from = json.has("from") ? json.get("from").getAsString() : "drips";
        to = json.has("to") ? json.get("to").getAsString() : "floor";
        texture = FxTexture.required(json, "stream");
        color = FxColor.parse(json, "color", 0xFFFFFF);
        portColor = FxColor.port(json);
        portTexture = FxColor.portTexture(json);
        glow = json.has("glow") && json.get("glow").getAsBoolean();
        alpha = FxValue.parse(json, "alpha", 0.925);
        radius = number(json, "radius", 0.085);
        gravity = number(json, "gravity", 9.81);
        startSpeed = number(json, "start_speed", 0.55);
        sway = number(json, "sway", 0.02);
        bulge = number(json, "bulge", 0.22);
        flare = number(json, "flare", 0.55);
        // breakup, hide_when_blocked, needs_block_above and droplets are all on unless the key is
        // present and false.
        breakup = !json.has("breakup") || json.get("breakup").getAsBoolean();
        breakupStart = number(json, "breakup_start", 2.2);
        breakupLength = number(json, "breakup_length", 3.6);
        gaps = number(json, "gaps", 0.1);
        noise = number(json, "noise", 1.0);
        trickle = number(json, "trickle", 0.2);
        textureSpeed = number(json, "texture_speed", 0.109375);
        textureWidth = number(json, "texture_width", 0.25);
        hideWhenBlocked = !json.has("hide_when_blocked") || json.get("hide_when_blocked").getAsBoolean();
        needsBlockAbove = !json.has("needs_block_above") || json.get("needs_block_above").getAsBoolean();
        droplets = !json.has("droplets") || json.get("droplets").getAsBoolean();
        // fallTime divides by gravity, and a start_speed of 0 would make speedAt(0) zero and the
        // thinning ratio startSpeed / speedAt(d) divide zero by zero.
        if (gravity <= 0 || startSpeed <= 0 || radius < 0) {
            throw new IllegalArgumentException("stream needs gravity and start_speed above 0 and radius of 0 or more");
        }
    }

    public static StreamLayer parse(JsonObject json) {
        return new StreamLayer(json);
    }

    private static double number(JsonObject json, String key, double fallback) {
        return json.has(key) ? json.get(key).getAsDouble() : fallback;
    }

    @Override
    @Nullable
    public State create(FxShared shared) {
        // A null result from FxSkip.keep means this layer gets no state.
        FxColumn[] columns = FxSkip.keep(shared.columns(from, to), skip);
        if (columns == null) {
            return null;
        }
        Track[] tracks = new Track[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // A column without a landing has nothing to fall onto and gets no stream
            if (columns[i].hasLanding()) {
                tracks[i] = new Track(columns[i]);
            }
        }
        return new StreamState(shared, tracks, columns);
    }

    /** Whether the stream may draw at all. */
    boolean visible(FxColumn c) {
        // By default a stream needs a block above it and a clear path.
        return (!needsBlockAbove || c.blockAbove) && (!hideWhenBlocked || c.pathClear);
    }

    /** Time a release takes to fall to the given depth, with gravity speeding it up. */
    double fallTime(double d) {
        // Solves d = v0 t + g t² / 2 for t; with the defaults and d = 1, sqrt(0.3025 + 19.62) =
        // 4.4635, so t = (4.4635 - 0.55) / 9.81 = 0.399.
        return (Math.sqrt(startSpeed * startSpeed + 2 * gravity * d) - startSpeed) / gravity;
    }

    /** Falling speed at the given depth. */
    double speedAt(double d) {
        // From v² = v0² + 2gd; at d = 1 this is 4.4635.
        return Math.sqrt(startSpeed * startSpeed + 2 * gravity * d);
    }

    double flow(FxIntensity intensity, FxColumn c, double te) {
        double wh = intensity.at(te);
        // Two noise octaves give a wobble around 0.76, and noise scales that wobble, so a noise of
        // 0 leaves a steady factor of 0.76.
        double n = 0.60 + 0.32 * FxNoise.value(te * 0.55, c.seed) + 0.16 * (FxNoise.value(te * 2.3, c.seed + 1) - 0.5);
        n = 0.76 + noise * (n - 0.76);
        // When gaps is above 0, the gate moves from shut to open as the noise value rises past
        // gaps over a band 0.09 wide, which leaves breaks in the flow.
        double gate = gaps > 0 ? FxNoise.clamp((FxNoise.value(te * 0.80, c.seed + 2) - gaps) / 0.09) : 1;
        double work = wh * n * gate;
        // Rare thin trickle that can show while intensity is low
        double rare = FxNoise.clamp((FxNoise.value(te * 0.085, c.seed + 3) - 0.84) / 0.05);
        // The trickle is scaled by 1 - wh, so it vanishes at full intensity and is strongest when
        // intensity is zero.
        return work + (1 - wh) * trickle * rare;
    }

    /** Radius at depth d of the part of the stream released at time te. */
    double streamRadius(FxIntensity intensity, FxColumn c, double d, double te) {
        // The thinning factor (v0 / v(d))^0.18 and depth shape (d / fall)^1.2 depend only on
        // depth, which is why render caches them per track.
        return streamRadius(intensity, c, d, te, Math.pow(startSpeed / speedAt(d), 0.18), Math.pow(d / c.fall, 1.2));
    }

    /** The same profile with the thinning and depth shape computed ahead of time. */
    double streamRadius(FxIntensity intensity, FxColumn c, double d, double te, double thin, double depthShape) {
        double q = flow(intensity, c, te);
        // Flow at or below 0.07 gives no stream; at q = 0.5, shape = sqrt(0.43 / 0.93) = 0.68, and
        // at q = 1 it is 1.
        double shape = Math.sqrt(Math.max(0, (q - 0.07) / 0.93));
        if (shape <= 0) {
            return 0;
        }
        // Radius swells 5.3 times per unit of release time, with an amplitude that is zero at the
        // top and grows with depth.
        double vari = 1 + bulge * depthShape * Math.sin(te * Math.PI * 2 * 5.3 + c.phase);
        // The top 0.14 of the stream widens; at d = 0 the default flare gives 1.55 times the
        // radius.
        double flareScale = d < 0.14 ? 1 + flare * (1 - d / 0.14) : 1;
        if (breakup) {
            // Stronger flow breaks lower down; q = 1 with noise 0.5 gives 2.2 + 3.6 + 0.6 = 6.4.
            double breakAt = breakupStart + breakupLength * Math.min(1, q) + 1.2 * FxNoise.value(te * 0.30, c.seed + 9);
            // The blend toward beads ramps in over the 1.6 of depth below breakAt.
            double k = FxNoise.clamp((d - breakAt) / 1.6);
            if (k > 0) {
                double pulse = 0.5 + 0.5 * Math.sin(te * Math.PI * 2 * 13 + c.phase * 3 + 0.8 * Math.sin(te * 3.1));
                double bead = FxNoise.clamp((pulse - 0.28) / 0.30);
                // A smoothstep curve scaled by 1.22, so when k reaches 1 the radius pulses between
                // 0 and 1.22 times its value.
                bead = bead * bead * (3 - 2 * bead) * 1.22;
                vari *= 1 - k + k * bead;
            }
        }
        return Math.max(0, radius * shape * thin * vari * flareScale);
    }

    /** Center of the stream at depth d for the part released at time te. */
    double centerX(FxColumn c, double d, double te, double time) {
        // Uses the same slow lean that render passes to sideX, so drops leave from the tube's
        // surface.
        return sideX(c, d / c.fall, te, sway * 0.30 * Math.sin(time * 0.37 + c.phase));
    }

    double centerZ(FxColumn c, double d, double te, double time) {
        return sideZ(c, d / c.fall, te, sway * 0.30 * Math.sin(time * 0.37 + c.phase));
    }

    private double sideX(FxColumn c, double k, double te, double drift) {
        // k is the fraction of the fall, so the wobble stays at 0.003 at the top and grows with
        // depth as sway * k².
        double amp = 0.003 + sway * k * k;
        double wx = 0.6 * Math.sin(te * 2.7 + c.phase) + 0.4 * Math.sin(te * 6.1 + c.phase * 1.7);
        return c.x + amp * wx + drift * k;
    }

    private double sideZ(FxColumn c, double k, double te, double drift) {
        double amp = 0.003 + sway * k * k;
        double wz = 0.6 * Math.cos(te * 2.3 + c.phase * 0.6) + 0.4 * Math.sin(te * 5.3 + c.phase * 2.3);
        // The lean along z is 0.6 of the lean along x.
        return c.z + amp * wz + drift * k * 0.6;
    }

    /**
     * Per-column buffers reused every frame: positions, radius and v are rewritten by each render,
     * while depth, delay, thin, depthShape and along are kept until cachedSegments differs from
     * the segment count, and -1 forces a fill on the first render.
     */
    private static final class Track {
        final FxColumn column;
        final double[] px = new double[MAX_SEGMENTS + 1];
        final double[] py = new double[MAX_SEGMENTS + 1];
        final double[] pz = new double[MAX_SEGMENTS + 1];
        final double[] pr = new double[MAX_SEGMENTS + 1];
        final double[] pv = new double[MAX_SEGMENTS + 1];
        final double[] depth = new double[MAX_SEGMENTS + 1];
        final double[] delay = new double[MAX_SEGMENTS + 1];
        final double[] thin = new double[MAX_SEGMENTS + 1];
        final double[] depthShape = new double[MAX_SEGMENTS + 1];
        final double[] along = new double[MAX_SEGMENTS + 1];
        int cachedSegments = -1;

        Track(FxColumn column) {
            this.column = column;
        }
    }

    private final class StreamState implements State {
        private final FxShared shared;
        private final Track[] tracks;
        private final FxColumn[] columns;
        /**
         * Six entries cover the most sides any lod uses.
         */
        private final int[] sideColor = new int[6];
        private RenderType renderType;

        StreamState(FxShared shared, Track[] tracks, FxColumn[] columns) {
            this.shared = shared;
            this.tracks = tracks;
            this.columns = columns;
        }

        @Override
        @Nullable
        public String problem(double intensity) {
            String problem = FxColumn.problem(columns, needsBlockAbove, hideWhenBlocked, false);
            // Column problems take priority; otherwise the stream is reported hidden when alpha at
            // that intensity is zero or less.
            return problem != null ? problem : alpha.at(intensity) <= 0 ? "hidden_now" : null;
        }

        @Override
        public void update(FxContext ctx) {
            double ws = ctx.intensity.now();
            for (Track track : tracks) {
                if (track == null) {
                    continue;
                }
                FxColumn c = track.column;
                boolean visible = visible(c);
                // inflow is the flow of the part now reaching the landing, released fallTime(fall)
                // ago, and rootRadius is the radius just below the release point; a hidden stream
                // stores 0 for both.
                c.inflow = visible ? flow(ctx.intensity, c, ctx.time - fallTime(c.fall)) : 0;
                c.rootRadius = visible ? streamRadius(ctx.intensity, c, 0.02, ctx.time - fallTime(0.02)) : 0;
                if (!droplets || !visible || shared.drops == null || ws <= BREAK_MIN_INTENSITY || ctx.time < c.nextBreak) {
                    continue;
                }
                // Picks a depth between 17% and 78% of the fall.
                double d = c.fall * (0.17 + 0.61 * shared.random.nextDouble());
                double te = ctx.time - fallTime(d);
                double q = flow(ctx.intensity, c, te);
                // At flow of 0.25 or less no drop is spawned, but the next break is still
                // scheduled.
                if (q > 0.25) {
                    double angle = shared.random.nextDouble() * Math.PI * 2;
                    double sideSpeed = 0.05 + 0.10 * shared.random.nextDouble();
                    double r = streamRadius(ctx.intensity, c, d, te);
                    // Starts on the tube surface at a random angle and passes 92% of the falling
                    // speed at that depth, sideways parts along the same angle and a random value
                    // from 0.018 to 0.030.
                    shared.drops.spawn(ctx.time, centerX(c, d, te, ctx.time) + Math.cos(angle) * r, c.top - d, centerZ(c, d, te, ctx.time) + Math.sin(angle) * r, speedAt(d) * 0.92, Math.cos(angle) * sideSpeed, Math.sin(angle) * sideSpeed, 0.018 + 0.012 * shared.random.nextDouble(), c);
                }
                // The wait shrinks as intensity rises: at 0.5 it falls between 0.9 and 4.7.
                c.nextBreak = ctx.time + (0.45 + 1.90 * shared.random.nextDouble()) / Math.max(ws, BREAK_MIN_INTENSITY);
            }
        }

        @Override
        public void render(FxContext ctx) {
            VertexConsumer vc = null;
            FxFluidSprite sprite = portTexture ? ctx.portFlowing : null;
            int tint = FxColor.pick(portColor, color, ctx, sprite);
            double fluidScroll = ctx.time * textureSpeed;
            // Fewer rings and sides at coarser lod (44/28/18 rings, 6 or 4 sides); a change in lod
            // changes segments, which refills the track cache.
            int segments = ctx.lod == 0 ? MAX_SEGMENTS : ctx.lod == 1 ? 28 : 18;
            int sides = ctx.lod == 0 ? 6 : 4;
            int a = (int) (255 * FxNoise.clamp(alpha.at(ctx.intensity.now())) * ctx.fade);
            double[] cos = FxTrig.cos(sides), sin = FxTrig.sin(sides);
            // One shade per quad, shared by all streams: side lighting never animates, only alpha does
            for (int s = 0; s < sides; s++) {
                // The face normal is the mean of its two edge directions; faces toward +x and -z
                // come out brighter, within 0.14 of the 0.86 base.
                double nx = (cos[s] + cos[s + 1]) * 0.5, nz = (sin[s] + sin[s + 1]) * 0.5;
                sideColor[s] = FxColor.argb(a, tint, 0.86 + 0.14 * (nx * 0.6 - nz * 0.8));
            }
            for (Track track : tracks) {
                if (track == null || !visible(track.column)) {
                    continue;
                }
                FxColumn c = track.column;
                if (track.cachedSegments != segments) {
                    // Depth samples are denser near the release point; cached until the segment count changes
                    track.cachedSegments = segments;
                    for (int k = 0; k <= segments; k++) {
                        // The 1.35 power packs samples near the top, and the stream ends 0.012
                        // above the landing; with 44 segments, k = 22 lands at 0.392 of the fall.
                        double d = Math.pow((double) k / segments, 1.35) * (c.fall - 0.012);
                        track.depth[k] = d;
                        track.delay[k] = fallTime(d);
                        track.thin[k] = Math.pow(startSpeed / speedAt(d), 0.18);
                        track.depthShape[k] = Math.pow(d / c.fall, 1.2);
                        track.along[k] = d / c.fall;
                    }
                }
                // Subtracting a whole number of scroll steps keeps v small as time grows, without
                // moving the texture.
                double scrollBase = Math.floor(ctx.time * textureSpeed);
                // Slow lean shared by the whole stream; each ring follows the release time of its own part
                double drift = sway * 0.30 * Math.sin(ctx.time * 0.37 + c.phase);
                boolean any = false;
                for (int k = 0; k <= segments; k++) {
                    double d = track.depth[k];
                    double te = ctx.time - track.delay[k];
                    track.px[k] = sideX(c, track.along[k], te, drift);
                    track.pz[k] = sideZ(c, track.along[k], te, drift);
                    track.py[k] = c.top - d;
                    track.pr[k] = streamRadius(ctx.intensity, c, d, te, track.thin[k], track.depthShape[k]);
                    track.pv[k] = te * textureSpeed - scrollBase;
                    if (track.pr[k] > 0.004) {
                        any = true;
                    }
                }
                // A stream thinner than 0.004 at every sample draws nothing and does not fetch a
                // buffer.
                if (!any) {
                    continue;
                }
                if (vc == null) {
                    vc = sprite != null ? ctx.buffers.getBuffer(FxFluidSprite.renderType(true)) : ctx.buffers.getBuffer(renderType != null ? renderType : (renderType = RenderType.entityTranslucentCull(texture)));
                }
                // Offsets u by 0, 0.25 or 0.5 by column index, so that index 1 gives 0.25 and
                // index 3 wraps back to 0.
                double uOff = (c.index * 4 % 12) / 16.0;
                for (int k = 0; k < segments; k++) {
                    double r0 = track.pr[k], r1 = track.pr[k + 1];
                    // A segment is skipped only when both of its rings are thinner than 0.004.
                    if (r0 < 0.004 && r1 < 0.004) {
                        continue;
                    }
                    int light = glow ? LightTexture.FULL_BRIGHT : c.lightAt((track.py[k] + track.py[k + 1]) * 0.5);
                    // Fluid sprites scroll by depth in world space and are wrapped back into the sprite's tile
                    float va = (float) track.pv[k], vb = (float) track.pv[k + 1];
                    if (sprite != null) {
                        double sa = track.depth[k] * FLUID_TILES_PER_BLOCK - fluidScroll, sb = track.depth[k + 1] * FLUID_TILES_PER_BLOCK - fluidScroll;
                        // Both ends shift by the same whole number, so sa 2.3 and sb 2.6 become
                        // 0.3 and 0.6 in the sprite.
                        double wrap = Math.floor(Math.min(sa, sb));
                        va = sprite.v(sa - wrap);
                        vb = sprite.v(sb - wrap);
                    }
                    for (int s = 0; s < sides; s++) {
                        double c0 = cos[s], s0 = sin[s], c1 = cos[s + 1], s1 = sin[s + 1];
                        // A fluid sprite spans its full width around the tube, and the plain
                        // texture spans textureWidth from uOff.
                        float u0 = sprite == null ? (float) (uOff + s * textureWidth / sides) : sprite.u((double) s / sides);
                        float u1 = sprite == null ? (float) (uOff + (s + 1) * textureWidth / sides) : sprite.u((double) (s + 1) / sides);
                        double nx = (c0 + c1) * 0.5, nz = (s0 + s1) * 0.5;
                        int col = sideColor[s];
                        // Corners go ring k at s, ring k + 1 at s, ring k + 1 at s + 1, then ring
                        // k at s + 1, with a horizontal face normal.
                        FxMesh.quad(vc, ctx.pose, track.px[k] + c0 * r0, track.py[k], track.pz[k] + s0 * r0, u0, va, track.px[k + 1] + c0 * r1, track.py[k + 1], track.pz[k + 1] + s0 * r1, u0, vb, track.px[k + 1] + c1 * r1, track.py[k + 1], track.pz[k + 1] + s1 * r1, u1, vb, track.px[k] + c1 * r0, track.py[k], track.pz[k] + s1 * r0, u1, va, col, light, nx, 0, nz);
                    }
                }
            }
        }
    }
}
