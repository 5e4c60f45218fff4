/*
 * Parses a beam layer definition from JSON and, for each effect instance, builds a Beams state
 * that draws textured strips between points of two named anchor sets. create pairs points either
 * through an explicit links list or one-to-one with wrapping, and precomputes for each pair an
 * endpoint delta, a perpendicular frame, a sag direction and a seed. update rerolls per-sample
 * jitter offsets on a timer. render rebuilds every sample position, works out a camera-facing side
 * vector per sample and emits one quad per segment with tapered, pulsed width and scrolling v
 * coordinates. The per-beam scratch arrays are sized from MAX_SEGMENTS, so segments must stay
 * within that bound.
 */
package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Beam layer: textured, camera-facing strips between two point anchors. Each beam can sag along an arc, jitter
 * with random offsets, pulse in width, flicker, taper toward its ends and scroll its texture.
 */
public final class BeamLayer implements FxLayer {
    /** Upper bound on segments per beam. */
    private static final int MAX_SEGMENTS = 64;

    private final ResourceLocation texture;
    /**
     * Anchor names looked up through FxShared.points, each giving a flat xyz array with three
     * doubles per point.
     */
    private final String from;
    private final String to;
    /**
     * Width and alpha are FxValue curves evaluated at the current intensity in render.
     */
    private final FxValue width;
    private final FxValue alpha;
    private final int color;
    private final boolean portColor;
    /**
     * True selects the eyes render type and additive colour packing; false selects entity
     * translucent with plain ARGB.
     */
    private final boolean additive;
    private final boolean glow;
    /**
     * Quads per beam, clamped to 1..MAX_SEGMENTS; samples run from 0 to segments, so the scratch
     * arrays need segments + 1 slots.
     */
    private final int segments;
    private final double arc;
    /**
     * Stored in radians; tilts the sag direction away from straight up.
     */
    private final double arcAngle;
    private final double jitter;
    private final double jitterRate;
    private final double scroll;
    private final double textureLength;
    private final double pulse;
    private final double pulseSpeed;
    private final double flicker;
    /**
     * Fraction of the half-width removed at the two ends, applied linearly toward the middle.
     */
    private final double taper;
    /** Beam links: null = 1:1 (the shorter list wraps), else flat pairs [a0,b0,a1,b1,...] of point indices. */
    @Nullable private final int[] links;
    /**
     * Point indices excluded from beams, as parsed by FxSkip.
     */
    private final int[] skip;

    private BeamLayer(JsonObject json) {
        this.skip = FxSkip.parse(json);
        this.texture = FxTexture.required(json, "beam");
        this.from = json.has("from") ? json.get("from").getAsString() : "from";
        this.to = json.has("to") ? json.get("to").getAsString() : "to";
        this.width = FxValue.parse(json, "width", 0.15D);
        this.alpha = FxValue.parse(json, "alpha", 1.0D);
        this.color = FxColor.parse(json, "color", 0xFFFFFF);
        this.portColor = FxColor.port(json);
        // Blend defaults to additive; any value other than the two accepted names fails the parse.
        String blend = json.has("blend") ? json.get("blend").getAsString() : "additive";
        if (!blend.equals("translucent") && !blend.equals("additive")) {
            throw new IllegalArgumentException("beam 'blend' must be translucent or additive");
        }
        this.additive = blend.equals("additive");
        // Glow defaults to true when the key is absent.
        this.glow = !json.has("glow") || json.get("glow").getAsBoolean();
        // Example: segments 100 becomes 64, and 0 or a negative value becomes 1.
        this.segments = Math.max(1, Math.min(MAX_SEGMENTS, json.has("segments") ? json.get("segments").getAsInt() : 16));
        this.arc = number(json, "arc", 0.0D);
        this.arcAngle = Math.toRadians(number(json, "arc_angle", 0.0D));
        this.jitter = Math.max(0.0D, number(json, "jitter", 0.0D));
        this.jitterRate = Math.max(0.0D, number(json, "jitter_rate", 12.0D));
        this.scroll = number(json, "scroll", 1.0D);
        // The 0.01 floor keeps every v-coordinate division in render away from zero.
        this.textureLength = Math.max(0.01D, number(json, "texture_length", 1.0D));
        this.pulse = number(json, "pulse", 0.0D);
        this.pulseSpeed = number(json, "pulse_speed", 2.0D);
        this.flicker = FxNoise.clamp(number(json, "flicker", 0.0D));
        this.taper = FxNoise.clamp(number(json, "taper", 0.0D));
        if (json.has("links")) {
            JsonArray list = json.getAsJsonArray("links");
            // A primitive first element selects the flat form [a0,b0,a1,b1,...]; otherwise each
            // element must be a two-item array. An empty list is read as the pair form and yields
            // zero links, so no beams are built.
            boolean flat = !list.isEmpty() && list.get(0).isJsonPrimitive();
            if (flat && list.size() % 2 != 0) {
                throw new IllegalArgumentException("beam 'links' must be a list of [from, to] point numbers");
            }
            // The pair form stores two ints per entry, so both forms end up in the same flat
            // layout.
            this.links = new int[flat ? list.size() : list.size() * 2];
            for (int i = 0; i < list.size(); i++) {
                if (flat) {
                    this.links[i] = list.get(i).getAsInt();
                } else {
                    JsonArray pair = list.get(i).getAsJsonArray();
                    if (pair.size() != 2) {
                        throw new IllegalArgumentException("beam 'links' must be a list of [from, to] point numbers");
                    }
                    this.links[i * 2] = pair.get(0).getAsInt();
                    this.links[i * 2 + 1] = pair.get(1).getAsInt();
                }
            }
        } else {
            this.links = null;
        }
    }

    public static BeamLayer parse(JsonObject json) {
        return new BeamLayer(json);
    }

    private static double number(JsonObject json, String key, double fallback) {
        return json.has(key) ? json.get(key).getAsDouble() : fallback;
    }

    private boolean skipped(int fromIndex, int toIndex) {
        // skip names the from point; the to point counts too only when both anchors are the same point set
        return FxSkip.has(this.skip, fromIndex) || this.from.equals(this.to) && FxSkip.has(this.skip, toIndex);
    }

    /**
     * Returns null when either anchor is missing or holds less than one full point; otherwise
     * returns a state, which may hold an empty beam array if every pair is skipped.
     */
    @Override
    public @Nullable State create(FxShared shared) {
        double[] a = shared.points(this.from);
        double[] b = shared.points(this.to);
        if (a == null || b == null || a.length < 3 || b.length < 3) {
            FxLog.warnOnce("Beam layer: needs non-empty point anchors '{}' and '{}'", this.from, this.to);
            return null;
        }
        // Points are packed as xyz triples; a trailing partial triple is dropped by the integer
        // division.
        int n = a.length / 3;
        int m = b.length / 3;
        if (this.links != null) {
            // The first pass counts pairs whose indices fall inside both anchors and are not
            // skipped, so the beam array is sized exactly; out-of-range links are dropped without
            // a warning.
            int valid = 0;
            for (int k = 0; k < this.links.length; k += 2) {
                if (this.links[k] >= 0 && this.links[k] < n && this.links[k + 1] >= 0 && this.links[k + 1] < m
                    && !skipped(this.links[k], this.links[k + 1])) {
                    valid++;
                }
            }
            Beam[] beams = new Beam[valid];
            int i = 0;
            for (int k = 0; k < this.links.length; k += 2) {
                if (this.links[k] >= 0 && this.links[k] < n && this.links[k + 1] >= 0 && this.links[k + 1] < m
                    && !skipped(this.links[k], this.links[k + 1])) {
                    int ia = this.links[k] * 3;
                    int ib = this.links[k + 1] * 3;
                    // The seed comes from the link's position in the list, so a beam keeps its
                    // noise pattern even when earlier links are invalid.
                    beams[i] = new Beam(a[ia], a[ia + 1], a[ia + 2], b[ib], b[ib + 1], b[ib + 2], shared.seed() + (k / 2) * 977L);
                    i++;
                }
            }
            return new Beams(shared, beams);
        }
        // Without links, point i of each anchor is taken modulo that anchor's size. Example: 3
        // from points and 1 to point give 3 beams, all ending at the single to point.
        int count = Math.max(n, m);
        int kept = 0;
        for (int i = 0; i < count; i++) {
            if (!skipped(i % n, i % m)) {
                kept++;
            }
        }
        Beam[] beams = new Beam[kept];
        int slot = 0;
        for (int i = 0; i < count; i++) {
            if (!skipped(i % n, i % m)) {
                int ia = (i % n) * 3;
                int ib = (i % m) * 3;
                // The seed follows the pairing index i, so skipped pairs do not shift the seeds of
                // later beams.
                beams[slot++] = new Beam(a[ia], a[ia + 1], a[ia + 2], b[ib], b[ib + 1], b[ib + 2], shared.seed() + i * 977L);
            }
        }
        return new Beams(shared, beams);
    }

    /** One beam: endpoints, a fixed orthonormal frame (bow + offset directions) and reused per-segment scratch. */
    private final class Beam {
        /**
         * dx, dy and dz run from a to b, and length is their magnitude.
         */
        final double ax, ay, az, dx, dy, dz, length;
        final double p1x, p1y, p1z, p2x, p2y, p2z, bowX, bowY, bowZ;
        final long seed;
        final double phase;
        /** Sample positions along the arc plus the two jitter offsets. */
        final double[] px = new double[MAX_SEGMENTS + 1];
        final double[] py = new double[MAX_SEGMENTS + 1];
        final double[] pz = new double[MAX_SEGMENTS + 1];
        final double[] offA = new double[MAX_SEGMENTS + 1];
        final double[] offB = new double[MAX_SEGMENTS + 1];
        /** The camera-facing side direction (taper/width independent; per-vertex width scaling applies later). */
        final double[] sx = new double[MAX_SEGMENTS + 1];
        final double[] sy = new double[MAX_SEGMENTS + 1];
        final double[] sz = new double[MAX_SEGMENTS + 1];
        double nextJitter;

        Beam(double ax, double ay, double az, double bx, double by, double bz, long seed) {
            this.ax = ax;
            this.ay = ay;
            this.az = az;
            this.dx = bx - ax;
            this.dy = by - ay;
            this.dz = bz - az;
            this.length = Math.sqrt(this.dx * this.dx + this.dy * this.dy + this.dz * this.dz);
            this.seed = seed;
            this.phase = FxNoise.hash(3L, seed) * Math.PI * 2.0D;
            // A zero-length beam falls back to an up direction so the frame stays defined; render
            // skips such beams anyway.
            double ux = this.length > 0.0D ? this.dx / this.length : 0.0D;
            double uy = this.length > 0.0D ? this.dy / this.length : 1.0D;
            double uz = this.length > 0.0D ? this.dz / this.length : 0.0D;
            // reference axis for the frame: up, or x when the beam is near vertical
            double rx = Math.abs(uy) < 0.9D ? 0.0D : 1.0D;
            double ry = Math.abs(uy) < 0.9D ? 1.0D : 0.0D;
            // p1 = normalize(u x r); p2 = u x p1
            double c1x = uy * 0.0D - uz * ry;
            double c1y = uz * rx - ux * 0.0D;
            double c1z = ux * ry - uy * rx;
            // r is never close to parallel with u: for a unit u the cross product has length at
            // least about 0.43, so this division is safe from zero.
            double l1 = Math.sqrt(c1x * c1x + c1y * c1y + c1z * c1z);
            this.p1x = c1x / l1;
            this.p1y = c1y / l1;
            this.p1z = c1z / l1;
            // p1 and p2 are unit vectors perpendicular to the beam and to each other, and they
            // serve as the two jitter axes.
            this.p2x = uy * this.p1z - uz * this.p1y;
            this.p2y = uz * this.p1x - ux * this.p1z;
            this.p2z = ux * this.p1y - uy * this.p1x;
            // sag direction: up, tilted by arc_angle toward the horizontal perpendicular (p1 for vertical beams)
            double hx = -uz;
            double hz = ux;
            double hl = Math.sqrt(hx * hx + hz * hz);
            double cos = Math.cos(BeamLayer.this.arcAngle);
            double sin = Math.sin(BeamLayer.this.arcAngle);
            // A vertical beam has no horizontal perpendicular; p1 is then purely horizontal (for u
            // of (0,±1,0) its y is zero), so its x and z are used instead. Example: arc_angle 0
            // gives a bow of (0,1,0), straight up, in both branches.
            if (hl < 0.001D) {
                this.bowX = this.p1x * sin;
                this.bowY = cos;
                this.bowZ = this.p1z * sin;
            } else {
                this.bowX = hx / hl * sin;
                this.bowY = cos;
                this.bowZ = hz / hl * sin;
            }
        }
    }

    /**
     * Per-instance state holding the built beams, with a render type created on first render and
     * then reused.
     */
    private final class Beams implements State {
        private final FxShared shared;
        private final Beam[] beams;
        @Nullable private RenderType renderType;

        Beams(FxShared shared, Beam[] beams) {
            this.shared = shared;
            this.beams = beams;
        }

        @Override
        public void reset() {
            for (Beam beam : this.beams) {
                beam.nextJitter = 0.0D;
            }
        }

        @Override
        public void update(FxContext ctx) {
            // With jitter 0 the offsets keep their initial zeros, so samples sit exactly on the
            // sagging arc.
            if (BeamLayer.this.jitter <= 0.0D) {
                return;
            }
            for (Beam beam : this.beams) {
                if (ctx.time < beam.nextJitter) {
                    continue;
                }
                // Example: jitter_rate 12 rerolls every 1/12 second; a rate of 0 schedules the
                // next reroll so far ahead that the offsets stay fixed after the first roll.
                beam.nextJitter = ctx.time + (BeamLayer.this.jitterRate > 0.0D ? 1.0D / BeamLayer.this.jitterRate : 1.0e9D);
                // fresh random offsets jitter_rate times per second
                for (int k = 0; k <= BeamLayer.this.segments; k++) {
                    // Offsets are uniform in [-1, 1) and are scaled later by the jitter amplitude
                    // along p1 and p2.
                    beam.offA[k] = this.shared.random.nextDouble() * 2.0D - 1.0D;
                    beam.offB[k] = this.shared.random.nextDouble() * 2.0D - 1.0D;
                }
            }
        }

        @Override
        public void render(FxContext ctx) {
            // Width and alpha both follow the current intensity, and alpha is further scaled by
            // the effect fade; a layer that is nearly invisible or nearly zero-width draws
            // nothing.
            double ws = ctx.intensity.now();
            double w = BeamLayer.this.width.at(ws);
            double a = BeamLayer.this.alpha.at(ws) * ctx.fade;
            if (w <= 0.001D || a <= 0.005D) {
                return;
            }
            // The render type is chosen once from the blend mode and reused on later frames.
            if (this.renderType == null) {
                this.renderType = BeamLayer.this.additive
                    ? RenderType.eyes(BeamLayer.this.texture)
                    : RenderType.entityTranslucent(BeamLayer.this.texture);
            }
            VertexConsumer vc = ctx.buffers.getBuffer(this.renderType);
            // whole texture repeats already scrolled, added back so v stays small
            double base = Math.floor(ctx.time * BeamLayer.this.scroll / BeamLayer.this.textureLength);
            for (Beam beam : this.beams) {
                // Beams with coincident endpoints have no direction and are not drawn.
                if (beam.length < 0.001D) {
                    continue;
                }
                // Flicker lowers alpha by the flicker amount times a per-beam noise value; the
                // phase term keeps beams out of step.
                double flick = BeamLayer.this.flicker > 0.0D
                    ? 1.0D - BeamLayer.this.flicker * FxNoise.value(ctx.time * 18.0D + beam.phase * 10.0D, beam.seed)
                    : 1.0D;
                // Pulse swings the width around w. Example: pulse 0.5 varies it between 0.5w and
                // 1.5w at pulse_speed cycles per second, and the max keeps it from going negative.
                double bw = Math.max(0.0D, w * (1.0D + BeamLayer.this.pulse
                    * Math.sin(ctx.time * BeamLayer.this.pulseSpeed * Math.PI * 2.0D + beam.phase)));
                // full brightness when glowing or additive, else the world light at the beam's midpoint
                int light = BeamLayer.this.glow || BeamLayer.this.additive
                    ? LightTexture.FULL_BRIGHT : ctx.light(beam.ax + beam.dx * 0.5D, beam.ay + beam.dy * 0.5D, beam.az + beam.dz * 0.5D);
                int al = (int) (255.0D * FxNoise.clamp(a * flick));
                int tint = FxColor.pick(BeamLayer.this.portColor, BeamLayer.this.color, ctx);
                // Additive and translucent modes pack the colour through different FxColor
                // helpers.
                int col = BeamLayer.this.additive ? FxColor.additive(al, tint) : FxColor.argb(al, tint, 1.0D);
                // sample the arc: sag parabola plus jitter that fades toward both ends
                for (int k = 0; k <= BeamLayer.this.segments; k++) {
                    double t = (double) k / BeamLayer.this.segments;
                    // Sag peaks at t = 0.5, where 4t(1-t) is 1, so arc is the midpoint offset
                    // along the bow direction; the jitter amplitude is zero at both ends, which
                    // keeps the endpoints pinned to their points.
                    double sag = BeamLayer.this.arc * 4.0D * t * (1.0D - t);
                    double amp = BeamLayer.this.jitter * Math.sin(Math.PI * t);
                    beam.px[k] = beam.ax + beam.dx * t + beam.bowX * sag + (beam.p1x * beam.offA[k] + beam.p2x * beam.offB[k]) * amp;
                    beam.py[k] = beam.ay + beam.dy * t + beam.bowY * sag + (beam.p1y * beam.offA[k] + beam.p2y * beam.offB[k]) * amp;
                    beam.pz[k] = beam.az + beam.dz * t + beam.bowZ * sag + (beam.p1z * beam.offA[k] + beam.p2z * beam.offB[k]) * amp;
                }
                // camera-facing side per sample, flipped to stay consistent with the previous one
                double lastX = 0.0D;
                double lastY = 0.0D;
                double lastZ = 0.0D;
                boolean haveSide = false;
                for (int k = 0; k <= BeamLayer.this.segments; k++) {
                    // The tangent uses the neighbouring samples and is one-sided at the first and
                    // last sample.
                    int prev = Math.max(0, k - 1);
                    int next = Math.min(BeamLayer.this.segments, k + 1);
                    double tx = beam.px[next] - beam.px[prev];
                    double ty = beam.py[next] - beam.py[prev];
                    double tz = beam.pz[next] - beam.pz[prev];
                    double cx = beam.px[k] - ctx.cameraX;
                    double cy = beam.py[k] - ctx.cameraY;
                    double cz = beam.pz[k] - ctx.cameraZ;
                    // The side vector is the tangent crossed with (sample minus camera), so it
                    // lies across the beam as seen from the camera.
                    double nx = ty * cz - tz * cy;
                    double ny = tz * cx - tx * cz;
                    double nz = tx * cy - ty * cx;
                    double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                    // When the tangent points at the camera the cross product vanishes, so the
                    // previous side is reused, or zero before any valid side, which gives a
                    // zero-width spot there.
                    if (nl < 1.0e-9D) {
                        nx = lastX;
                        ny = lastY;
                        nz = lastZ;
                    } else {
                        nx /= nl;
                        ny /= nl;
                        nz /= nl;
                        if (haveSide && nx * lastX + ny * lastY + nz * lastZ < 0.0D) {
                            nx = -nx;
                            ny = -ny;
                            nz = -nz;
                        }
                        lastX = nx;
                        lastY = ny;
                        lastZ = nz;
                        haveSide = true;
                    }
                    beam.sx[k] = nx;
                    beam.sy[k] = ny;
                    beam.sz[k] = nz;
                }
                // No valid side at any sample means the whole beam is seen end-on, so it is
                // skipped.
                if (!haveSide) {
                    continue;
                }
                for (int k = 0; k < BeamLayer.this.segments; k++) {
                    double t0 = (double) k / BeamLayer.this.segments;
                    double t1 = (double) (k + 1) / BeamLayer.this.segments;
                    // The half-width shrinks linearly toward the ends: with taper 1 it is bw/2 at
                    // the middle and 0 at t = 0 and t = 1, while taper 0 keeps it constant.
                    double h0 = bw * 0.5D * (1.0D - BeamLayer.this.taper * Math.abs(t0 * 2.0D - 1.0D));
                    double h1 = bw * 0.5D * (1.0D - BeamLayer.this.taper * Math.abs(t1 * 2.0D - 1.0D));
                    double x0 = beam.px[k];
                    double y0 = beam.py[k];
                    double z0 = beam.pz[k];
                    double x1 = beam.px[k + 1];
                    double y1 = beam.py[k + 1];
                    double z1 = beam.pz[k + 1];
                    double ax0 = beam.sx[k] * h0;
                    double ay0 = beam.sy[k] * h0;
                    double az0 = beam.sz[k] * h0;
                    double ax1 = beam.sx[k + 1] * h1;
                    double ay1 = beam.sy[k + 1] * h1;
                    double az1 = beam.sz[k + 1] * h1;
                    // Subtracting the scrolled repeats and adding base back leaves a time shift in
                    // (-1, 0]. Example: time 10.3, scroll 1 and texture_length 1 give base 10 and
                    // a shift of -0.3, so v stays between -1 and length/texture_length.
                    float v0 = (float) (t0 * beam.length / BeamLayer.this.textureLength - ctx.time * BeamLayer.this.scroll / BeamLayer.this.textureLength + base);
                    float v1 = (float) (t1 * beam.length / BeamLayer.this.textureLength - ctx.time * BeamLayer.this.scroll / BeamLayer.this.textureLength + base);
                    // Corners run from the plus side at u 0 to the minus side at u 1; the vector
                    // from the segment midpoint to the camera and world up are passed on to
                    // FxMesh.facing.
                    FxMesh.facing(vc, ctx.pose,
                        x0 + ax0, y0 + ay0, z0 + az0, 0.0F, v0,
                        x1 + ax1, y1 + ay1, z1 + az1, 0.0F, v1,
                        x1 - ax1, y1 - ay1, z1 - az1, 1.0F, v1,
                        x0 - ax0, y0 - ay0, z0 - az0, 1.0F, v0,
                        col, light,
                        ctx.cameraX - (x0 + x1) * 0.5D, ctx.cameraY - (y0 + y1) * 0.5D, ctx.cameraZ - (z0 + z1) * 0.5D,
                        0.0D, 1.0D, 0.0D);
                }
            }
        }

        /**
         * Uses the larger of the idle and working widths, so the bound holds at any intensity.
         */
        @Override
        public double reach() {
            // extra extent beyond the straight chord: sag, jitter and the pulsed width
            return Math.abs(BeamLayer.this.arc) + BeamLayer.this.jitter * 1.5D
                + Math.max(BeamLayer.this.width.idle(), BeamLayer.this.width.working()) * (1.0D + Math.abs(BeamLayer.this.pulse));
        }
    }
}
