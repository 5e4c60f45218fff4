/*
 * Turns one JSON object into an immutable particle-emitter configuration, and builds a live
 * particle simulation from it for each effect instance. create() looks up the named anchor in
 * FxShared, trying points first (filtered by skip) and areas second, and wraps what it finds in a
 * Particles state. Each frame, update() builds up fractional spawn debt, spawns whole particles,
 * and steps their motion and collision. render() then turns every visible particle into a rolled,
 * camera-facing quad. Particle data lives in parallel arrays whose slots 0..count-1 are live, and
 * removal swaps the last slot in.
 */
package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A particle emitter: a point or area anchor spawns a stream of camera-facing
 * sprites that move, spin and fade over their life.
 */
public final class EmitterLayer implements FxLayer {

    private final ResourceLocation texture;
    /**
     * Anchor name, "emit" by default; create() tries it as a point anchor first and as an area
     * anchor only when no point anchor exists.
     */
    private final String at;
    private final FxValue rate;
    /**
     * Capacity of every per-particle array, clamped to 1..1024 in the constructor.
     */
    private final int max;
    /**
     * Lifetime range in the same time units as ctx.dt; lifeMin is never below 0.05, so age/life in
     * render() never divides by zero.
     */
    private final double lifeMin, lifeMax;
    private final double[] velocity;       // base velocity vector
    private final double[] velocitySpread; // per-axis spread around it
    private final double[] box;            // spawn offset spread
    private final double gravity;          // positive pulls down
    private final double drag;
    private final double sizeStart, sizeEnd;
    /**
     * Packed 0xRRGGBB colours; render() blends from start to end over each particle's life.
     */
    private final int colorStart, colorEnd;
    private final boolean portColor;       // use the live port colour instead of the authored one
    /**
     * Worked example: start 0xFFFFFF has luminance 1.0 and end 0x808080 about 0.502, so endShade
     * is about 0.502, and a live port colour fades to half its brightness.
     */
    private final double endShade;         // end-to-start brightness ratio, applied to the port colour
    private final double alphaStart, alphaEnd;
    /**
     * The texture is split into this many equal vertical strips, and the strip is chosen by life
     * fraction.
     */
    private final int frames;              // vertical flipbook frames
    private final double spinMin, spinMax; // radians per second
    private final boolean glow;
    private final boolean additive;        // fade by darkening the colour instead of by alpha
    private final boolean collide;
    private final boolean smooth;
    private final double fadeIn;           // fraction of life over which a particle fades in; 0 == pop in
    private final double turbulence;       // noise-driven acceleration, blocks per second squared
    private final double sizeSpread;       // per-particle scale variance around the size curve
    private final boolean easeOut;
    private final int[] skip;

    private EmitterLayer(final JsonObject json) {
        this.skip = FxSkip.parse(json);
        this.texture = FxTexture.required(json, "emitter");
        this.at = json.has("at") ? json.get("at").getAsString() : "emit";
        this.rate = FxValue.parse(json, "rate", 10.0);
        // A "max" of 5000 becomes 1024, and 0 or a negative value becomes 1.
        this.max = Math.max(1, Math.min(1024, json.has("max") ? json.get("max").getAsInt() : 128));

        final double[] life = pair(json, "life", 1.0, 1.5);
        // The pair is sorted so either order works; [2, 0.01] gives lifeMin 0.05 and lifeMax 2.
        this.lifeMin = Math.max(0.05, Math.min(life[0], life[1]));
        this.lifeMax = Math.max(this.lifeMin, Math.max(life[0], life[1]));

        this.velocity = vector(json, "velocity");
        this.velocitySpread = vector(json, "velocity_spread");
        this.box = vector(json, "box");
        this.gravity = number(json, "gravity", 0.0);
        // Negative drag is clamped to 0 so the per-step damping factor in update() never exceeds
        // 1.
        this.drag = Math.max(0.0, number(json, "drag", 0.0));

        final double[] size = pair(json, "size", 0.2, 0.2);
        this.sizeStart = size[0];
        this.sizeEnd = size[1];

        final int[] colors = colors(json);
        this.colorStart = colors[0];
        this.colorEnd = colors[1];
        this.portColor = FxColor.port(json);
        final double startLuma = FxColor.luminance(colorStart);
        // A black start colour has zero luminance, so the ratio falls back to 1.0 instead of
        // dividing by zero; brighter ends are capped at twice the start.
        this.endShade = startLuma <= 0.0 ? 1.0 : Math.min(2.0, FxColor.luminance(colorEnd) / startLuma);

        final double[] alpha = pair(json, "alpha", 1.0, 0.0);
        this.alphaStart = alpha[0];
        this.alphaEnd = alpha[1];

        // A zero or negative frame count is treated as 1, which keeps 1.0F / frames in render()
        // finite.
        this.frames = Math.max(1, json.has("frames") ? json.get("frames").getAsInt() : 1);

        final double[] spin = pair(json, "spin", 0.0, 0.0);
        // Spin is authored in degrees per second and stored in radians, sorted so spinMin never
        // exceeds spinMax.
        this.spinMin = Math.toRadians(Math.min(spin[0], spin[1]));
        this.spinMax = Math.toRadians(Math.max(spin[0], spin[1]));

        this.glow = json.has("glow") && json.get("glow").getAsBoolean();
        final String blend = json.has("blend") ? json.get("blend").getAsString() : "translucent";
        if (!blend.equals("translucent") && !blend.equals("additive")) {
            throw new IllegalArgumentException("emitter 'blend' must be translucent or additive");
        }
        this.additive = blend.equals("additive");
        this.collide = json.has("collide") && json.get("collide").getAsBoolean();
        // Only single-frame sprites can use the soft render type.
        this.smooth = frames == 1 && (!json.has("smooth") || json.get("smooth").getAsBoolean());

        this.fadeIn = FxNoise.clamp(number(json, "fade_in", 0.0));
        // A negative value becomes 0, which switches off the noise branch in update().
        this.turbulence = Math.max(0.0, number(json, "turbulence", 0.0));
        this.sizeSpread = FxNoise.clamp(number(json, "size_spread", 0.0));
        final String curve = json.has("size_curve") ? json.get("size_curve").getAsString() : "linear";
        if (!curve.equals("linear") && !curve.equals("ease_out")) {
            throw new IllegalArgumentException("emitter 'size_curve' must be linear or ease_out");
        }
        this.easeOut = curve.equals("ease_out");
    }

    /**
     * Construction only happens through here; an unknown blend or size_curve, or a badly shaped
     * array, throws IllegalArgumentException, and Gson's getAs calls throw on wrong value types.
     */
    public static EmitterLayer parse(final JsonObject json) {
        return new EmitterLayer(json);
    }

    /** A number, with a fallback for absent keys. */
    private static double number(final JsonObject json, final String key, final double fallback) {
        return json.has(key) ? json.get(key).getAsDouble() : fallback;
    }

    /** A single number, or a 2-array start/end. */
    private static double[] pair(final JsonObject json, final String key, final double a, final double b) {
        // Absent keys give (a, b); a bare number gives it twice, so "size": 0.4 yields {0.4, 0.4};
        // an array must hold exactly two numbers.
        if (!json.has(key)) return new double[]{a, b};
        final JsonElement el = json.get(key);
        if (el.isJsonArray()) {
            final JsonArray arr = el.getAsJsonArray();
            if (arr.size() != 2) throw new IllegalArgumentException("emitter '" + key + "' must be a number or [start, end]");
            return new double[]{arr.get(0).getAsDouble(), arr.get(1).getAsDouble()};
        }
        final double v = el.getAsDouble();
        return new double[]{v, v};
    }

    /**
     * Absent keys give a zero vector; anything but a three-element array, a bare number included,
     * is rejected.
     */
    private static double[] vector(final JsonObject json, final String key) {
        if (!json.has(key)) return new double[]{0.0, 0.0, 0.0};
        final JsonElement el = json.get(key);
        if (!el.isJsonArray() || el.getAsJsonArray().size() != 3) {
            throw new IllegalArgumentException("emitter '" + key + "' must be [x, y, z]");
        }
        final JsonArray arr = el.getAsJsonArray();
        return new double[]{arr.get(0).getAsDouble(), arr.get(1).getAsDouble(), arr.get(2).getAsDouble()};
    }

    /** Start and end colours, defaulting to plain white. */
    private static int[] colors(final JsonObject json) {
        // Each entry, or the single value, goes through FxColor.parse, so both ends follow the
        // same hex rules and white fallback.
        if (!json.has("color")) return new int[]{0xFFFFFF, 0xFFFFFF};
        final JsonElement el = json.get("color");
        // Wrap each element so FxColor.parse can read it by key.
        final JsonObject probe = new JsonObject();
        if (el.isJsonArray()) {
            final JsonArray arr = el.getAsJsonArray();
            if (arr.size() != 2) throw new IllegalArgumentException("emitter 'color' must be a colour or [start, end]");
            probe.add("a", arr.get(0));
            probe.add("b", arr.get(1));
            return new int[]{FxColor.parse(probe, "a", 0xFFFFFF), FxColor.parse(probe, "b", 0xFFFFFF)};
        }
        probe.add("a", el);
        final int c = FxColor.parse(probe, "a", 0xFFFFFF);
        return new int[]{c, c};
    }

    @Nullable
    @Override
    public FxLayer.State create(final FxShared shared) {
        // A null result means no point anchor of that name; a non-null result is filtered by the
        // skip list before use.
        double[] points = shared.points(at);
        if (points != null) { points = FxSkip.keep(points, skip); }
        // The area is only consulted when there is no point anchor at all, so a point anchor
        // emptied by skip is not replaced by an area of the same name.
        final long[] cells = points == null ? shared.area(at) : null;
        // At least one full x, y, z triple or one area cell is required; otherwise the warning is
        // logged once and no state is made.
        if ((points == null || points.length < 3) && (cells == null || cells.length == 0)) {
            FxLog.warnOnce("Emitter layer: no point or area anchor named '{}', or it is empty", at);
            return null;
        }
        return new Particles(shared, points, cells);
    }

    /** Live particle simulation for one anchor. */
    private final class Particles implements FxLayer.State {
        private final FxShared shared;
        // Point anchor: x, y, z triples.
        @Nullable private final double[] points;

        // Area anchor: packed block positions.
        @Nullable private final long[] cells;

        // Particle state in parallel arrays to avoid per-particle allocation.
        private final double[] x = new double[max], y = new double[max], z = new double[max];
        /**
         * Positions are relative to ctx.origin, since blocked() adds the origin back before
         * reading the world; velocities are per time unit of ctx.dt.
         */
        private final double[] vx = new double[max], vy = new double[max], vz = new double[max];

        // Velocity, spread and box, rotated into the device's facing.
        private final double baseVx, baseVz, spreadVx, spreadVz, boxX, boxZ;
        private final double[] age = new double[max], life = new double[max];
        private final double[] roll = new double[max], spin = new double[max];
        private final boolean[] stuck = new boolean[max];

        /**
         * True while a particle that spawned inside a solid block is still inside one; collision
         * is suspended until it first leaves.
         */
        private final boolean[] free = new boolean[max];
        /**
         * Packed light sampled once at spawn and kept for the particle's life.
         */
        private final int[] lights = new int[max];
        private final double[] scale = new double[max];
        /**
         * Per-particle seed for the turbulence noise streams in update().
         */
        private final long[] noise = new long[max];
        /**
         * Slots 0..count-1 hold live particles; count never exceeds max because update() stops
         * spawning at saturation.
         */
        private int count;
        /**
         * Fractional spawn debt carried across frames so low rates still spawn eventually.
         */
        private double pending;
        /**
         * Built lazily on the first render() and then reused.
         */
        private RenderType renderType;
        /**
         * Reused by blocked() for every lookup instead of allocating a new position.
         */
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        Particles(final FxShared shared, @Nullable final double[] points, @Nullable final long[] cells) {
            this.shared = shared;
            this.points = points;
            this.cells = cells;

            // Rotate the horizontal components once into the device's facing.
            this.baseVx = shared.rotateX(velocity[0], velocity[2]);
            this.baseVz = shared.rotateZ(velocity[0], velocity[2]);
            this.spreadVx = Math.abs(shared.rotateX(velocitySpread[0], velocitySpread[2]));
            this.spreadVz = Math.abs(shared.rotateZ(velocitySpread[0], velocitySpread[2]));
            this.boxX = Math.abs(shared.rotateX(box[0], box[2]));
            this.boxZ = Math.abs(shared.rotateZ(box[0], box[2]));
        }

        @Override
        public void reset() {
            // Only the counters are cleared; stale slot data is harmless because spawn()
            // overwrites every array for the slot it claims.
            count = 0;
            pending = 0.0;
        }

        @Override
        public double reach() {
            // The furthest any particle can end up from the anchor, capped at 64.
            final double speed = Math.sqrt(velocity[0] * velocity[0] + velocity[1] * velocity[1] + velocity[2] * velocity[2])
                    + Math.sqrt(velocitySpread[0] * velocitySpread[0] + velocitySpread[1] * velocitySpread[1] + velocitySpread[2] * velocitySpread[2]);
            // Worked example: velocity (0, 1, 0), no spread, gravity, turbulence or box, lifeMax 2
            // and size 0.2 give 1 × 2 + 0.2 = 2.2.
            final double fallen = 0.5 * Math.abs(gravity) * lifeMax * lifeMax;
            final double boxReach = Math.max(Math.abs(box[0]), Math.max(Math.abs(box[1]), Math.abs(box[2])));
            final double drift = 0.5 * turbulence * lifeMax * lifeMax;
            return Math.min(64.0, speed * lifeMax + fallen + drift + boxReach
                    + Math.max(sizeStart, sizeEnd) * (1.0 + sizeSpread));
        }

        /** Uniform in [-range, range]; exact zero when there is no variance. */
        private double signed(final double range) {
            // Returning exact zero also skips a random draw, so an unused variance consumes no
            // numbers from the shared generator.
            return range == 0.0 ? 0.0 : (shared.random.nextDouble() * 2.0 - 1.0) * range;
        }

        private void spawn(final FxContext ctx) {
            // The caller must ensure count < max; update() checks this before each call.
            final int i = count++;
            if (points != null) {
                // Picks a whole triple: the random index times 3 always lands on an x component.
                final int p = shared.random.nextInt(points.length / 3) * 3;
                x[i] = points[p] + signed(boxX);
                y[i] = points[p + 1] + signed(box[1]);
                z[i] = points[p + 2] + signed(boxZ);
            } else {
                // Uniform anywhere inside a random cell of the area.
                final long cell = cells[shared.random.nextInt(cells.length)];
                // BlockPos.getX/Y/Z unpack the long cell, and each adds a uniform offset in [0, 1)
                // to fill the block.
                x[i] = BlockPos.getX(cell) + shared.random.nextDouble();
                y[i] = BlockPos.getY(cell) + shared.random.nextDouble();
                z[i] = BlockPos.getZ(cell) + shared.random.nextDouble();
            }
            vx[i] = baseVx + signed(spreadVx);
            vy[i] = velocity[1] + signed(velocitySpread[1]);
            vz[i] = baseVz + signed(spreadVz);
            age[i] = 0.0;
            life[i] = lifeMin + (lifeMax - lifeMin) * shared.random.nextDouble();
            roll[i] = shared.random.nextDouble() * Math.PI * 2.0;
            // Spin is sampled once per particle, so each particle keeps a steady rotation speed.
            spin[i] = spinMin + (spinMax - spinMin) * shared.random.nextDouble();
            stuck[i] = false;
            // One scale sample per particle, kept for its whole life.
            scale[i] = 1.0 + signed(sizeSpread);
            noise[i] = shared.random.nextLong();
            // The block test runs even without collision, because the light lookup below also
            // needs it.
            final boolean inside = blocked(ctx, x[i], y[i], z[i]);
            free[i] = collide && inside; // spawned inside a block: let it leave before colliding
            // Glowing and additive sprites ignore world light.
            lights[i] = glow || additive ? LightTexture.FULL_BRIGHT
                    : ctx.light(x[i], y[i] + (inside ? 1 : 0), z[i]);
        }

        /** Swap-remove; order does not matter. */
        private void remove(final int i) {
            // Moves the last live particle into slot i; since update() walks downward, that
            // particle has already been stepped this frame and is not stepped twice.
            final int last = --count;
            x[i] = x[last]; y[i] = y[last]; z[i] = z[last];
            vx[i] = vx[last]; vy[i] = vy[last]; vz[i] = vz[last];
            age[i] = age[last]; life[i] = life[last];
            roll[i] = roll[last]; spin[i] = spin[last];
            stuck[i] = stuck[last];
            free[i] = free[last];
            lights[i] = lights[last];
            scale[i] = scale[last];
            noise[i] = noise[last];
        }

        /** Is the point inside a block with a collision shape? */
        private boolean blocked(final FxContext ctx, final double px, final double py, final double pz) {
            // Math.floor is needed because a plain int cast rounds toward zero: -0.3 would map to
            // block 0 instead of -1.
            cursor.set(ctx.origin.getX() + (int) Math.floor(px),
                    ctx.origin.getY() + (int) Math.floor(py),
                    ctx.origin.getZ() + (int) Math.floor(pz));
            final BlockState state = ctx.level.getBlockState(cursor);
            // Air returns false before any collision-shape lookup; non-air blocks with an empty
            // shape, such as plants, also let particles pass.
            return !state.isAir() && !state.getCollisionShape(ctx.level, cursor).isEmpty();
        }

        @Override
        public void update(final FxContext ctx) {
            // Capping dt at 0.25 keeps a long frame from moving particles through geometry in one
            // step.
            final double dt = Math.min(ctx.dt, 0.25); // a hitch must not fling particles away
            // Scale spawning down when the last frame went over the particle budget.
            final double budget = FxSettings.maxParticles <= 0 ? 0.0
                    : FxStats.lastParticles > FxSettings.maxParticles
                    ? (double) FxSettings.maxParticles / FxStats.lastParticles : 1.0;
            // Trade invisible detail at distance for frame time.
            final double detail = ctx.lod == 0 ? 1.0 : ctx.lod == 1 ? 0.6 : 0.35;
            // Full-bright contexts always spawn at the authored rate.
            final double spawnScale = ctx.fullBright ? 1.0 : FxSettings.particleScale * detail * budget;
            // Example: rate 10, dt 0.05 and scale 1 add 0.5 per frame, so one particle spawns
            // every second frame; negative rates add nothing.
            pending += Math.max(0.0, rate.at(ctx.intensity.now())) * dt * spawnScale;
            while (pending >= 1.0) {
                // Keeping the debt at saturation would spawn a burst as soon as slots free up, so
                // it is discarded.
                if (count == max) { pending = 0.0; break; } // saturated: drop the debt
                pending -= 1.0;
                spawn(ctx);
            }

            // Example: drag 2 and dt 0.05 give 0.9 per step; once drag × dt reaches 1 the factor
            // is 0 and motion stops each step.
            final double damp = Math.max(0.0, 1.0 - drag * dt);
            // The loop walks downward so swap-removal never skips a particle.
            for (int i = count - 1; i >= 0; i--) {
                age[i] += dt;
                if (age[i] >= life[i]) { remove(i); continue; }

                // Roll still advances for stuck particles, so they keep spinning where they
                // landed.
                roll[i] += spin[i] * dt;
                if (stuck[i]) continue;

                // Positive gravity lowers vertical velocity, which matches its field comment.
                vy[i] -= gravity * dt;
                if (turbulence > 0.0) {
                    // Smooth noise over the particle's age, one stream per axis.
                    final double t = age[i] * 0.9;
                    vx[i] += (FxNoise.value(t, noise[i]) - 0.5) * 2.0 * turbulence * dt;
                    vz[i] += (FxNoise.value(t, noise[i] + 17) - 0.5) * 2.0 * turbulence * dt;
                    vy[i] += (FxNoise.value(t, noise[i] + 31) - 0.5) * turbulence * dt;
                }

                vx[i] *= damp;
                vy[i] *= damp;
                vz[i] *= damp;

                // The move is tested before it is applied, so a particle that hits geometry keeps
                // its last free position.
                final double nx = x[i] + vx[i] * dt;
                final double ny = y[i] + vy[i] * dt;
                final double nz = z[i] + vz[i] * dt;
                if (collide) {
                    final boolean hit = blocked(ctx, nx, ny, nz);
                    if (free[i]) {
                        // Once the particle reaches open space it loses its free pass and will
                        // stick on the next hit.
                        if (!hit) free[i] = false; // escaped the block; collide from now on
                    } else if (hit) {
                        // Stuck particles skip all motion from then on but still age, spin and
                        // render.
                        stuck[i] = true;           // stopped on geometry
                        continue;
                    }
                }
                x[i] = nx;
                y[i] = ny;
                z[i] = nz;
            }
        }

        @Override
        public void render(final FxContext ctx) {
            if (count == 0) return;
            // The count feeds the global total that update() compares against the particle budget
            // on the next frame.
            FxStats.particles += count;
            if (renderType == null) {
                renderType = smooth
                        ? FxRenderTypes.soft(texture, additive)
                        : additive ? RenderType.eyes(texture) : RenderType.entityTranslucent(texture);
            }
            final VertexConsumer vc = ctx.buffers.getBuffer(renderType);

            // Height of one flipbook strip in texture space; every frame spans the full width.
            final float vSize = 1.0F / frames;
            // The port colour, when asked for, replaces the authored gradient.
            int start = colorStart;
            int end = colorEnd;
            // A negative port colour means none is known, so the authored gradient is kept; the
            // alpha passed to argb is dropped because mix reads only the RGB bits.
            if (portColor && ctx.portColor >= 0) {
                start = ctx.portColor;
                end = FxColor.argb(0, ctx.portColor, endShade);
            }

            for (int i = 0; i < count; i++) {
                // Clamped because a particle can render after ageing past its life when update()
                // has not yet removed it.
                final double f = Math.min(1.0, age[i] / life[i]);
                // The ease-out curve only shapes size: at f = 0.5 the size is three quarters of
                // the way to sizeEnd, while alpha and colour stay linear.
                final double g = easeOut ? 1.0 - (1.0 - f) * (1.0 - f) : f;
                // Half of the authored size, because the quad extends this far on each side of the
                // centre.
                final double size = (sizeStart + (sizeEnd - sizeStart) * g) * 0.5 * scale[i];
                if (size <= 0.0) continue;
                final double ex = x[i] - ctx.cameraX;
                final double ey = y[i] - ctx.cameraY;
                final double ez = z[i] - ctx.cameraZ;
                // Skip sprites too small to see at this distance.
                if (size * size < (ex * ex + ey * ey + ez * ez) * 4.0e-6) continue;

                // ctx.fade scales the whole layer on top of each particle's own alpha curve.
                double alpha = (alphaStart + (alphaEnd - alphaStart) * f) * ctx.fade;
                // Fade in over the first part of life.
                if (fadeIn > 0.0 && f < fadeIn) alpha *= f / fadeIn;
                final int a = (int) (255.0 * FxNoise.clamp(alpha));
                // Sprites with alpha below 2 out of 255 are skipped as invisible.
                if (a < 2) continue;
                final int col = mix(start, end, f, a);

                // The camera's left and up axes are rotated by the roll angle to give the two
                // half-extent vectors a and b.
                final double cos = Math.cos(roll[i]);
                final double sin = Math.sin(roll[i]);
                final double ax = (ctx.leftX * cos + ctx.upX * sin) * size;
                final double ay = (ctx.leftY * cos + ctx.upY * sin) * size;
                final double az = (ctx.leftZ * cos + ctx.upZ * sin) * size;
                final double bx = (ctx.upX * cos - ctx.leftX * sin) * size;
                final double by = (ctx.upY * cos - ctx.leftY * sin) * size;
                final double bz = (ctx.upZ * cos - ctx.leftZ * sin) * size;

                // Example: 4 frames at f 0.6 gives frame 2; the min keeps f = 1 on the last frame
                // instead of past it.
                final int frame = Math.min(frames - 1, (int) (f * frames));
                final float vLo = frame * vSize;
                final float vHi = vLo + vSize;

                // Camera-facing quad, rolled by the particle's spin.
                FxMesh.facing(vc, ctx.pose,
                        x[i] + ax + bx, y[i] + ay + by, z[i] + az + bz, 0.0F, vLo,
                        x[i] + ax - bx, y[i] + ay - by, z[i] + az - bz, 0.0F, vHi,
                        x[i] - ax - bx, y[i] - ay - by, z[i] - az - bz, 1.0F, vHi,
                        x[i] - ax + bx, y[i] - ay + by, z[i] - az + bz, 1.0F, vLo,
                        col, lights[i], -ctx.lookX, -ctx.lookY, -ctx.lookZ, 0.0, 1.0, 0.0);
            }
        }

        /**
         * Each channel is interpolated linearly by f and truncated to an int; in additive mode the
         * colour is scaled by alpha instead, so red 200 at alpha 128 becomes 100, sent fully
         * opaque.
         */
        private int mix(final int a, final int b, final double f, final int alpha) {
            int r = (int) ((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * f);
            int g = (int) ((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * f);
            int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * f);
            int a2 = alpha;
            if (additive) {
                // Additive blending ignores alpha: premultiply it into the colour.
                r = r * alpha / 255;
                g = g * alpha / 255;
                bl = bl * alpha / 255;
                a2 = 255;
            }
            // The channels stay within 0..255 because they lie between two byte values, so the
            // shifts never overlap.
            return a2 << 24 | r << 16 | g << 8 | bl;
        }
    }
}
