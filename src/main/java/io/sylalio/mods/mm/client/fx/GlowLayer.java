/*
 * Turns a JSON layer description into glow settings, then `create` builds one of two render states
 * from the shared anchors. `Faces` is built from an area of packed block cells and caches one quad
 * per drawn face. `Halos` is built from a flat list of point coordinates. `Faces.scan` refits a
 * cached quad whenever its block's shape object changes. Both states' `render` methods share the
 * layer's `strength`, `color`, `frameV` and `renderType` helpers and fetch the render type lazily
 * on first draw.
 */
package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A glowing layer: textured quads over the faces of an area's blocks, or a
 * camera-facing halo at each point. {@code translucent} blend is plain alpha,
 * {@code additive} adds the color.
 */
public final class GlowLayer implements FxLayer {

    private final ResourceLocation texture;
    /**
     * Anchor name, default "glow": read as a point list in halo mode and as an area of cells in
     * faces mode.
     */
    private final String at;
    /**
     * `outerOnly` is false only for faces "all"; it stays true for "outer", an omitted key and an
     * explicit direction list, so listed faces against another area cell are still skipped.
     */
    private final boolean halo, outerOnly;
    private final Set<Direction> faces;
    /**
     * Distance each face quad is pushed out along its normal, default 0.01.
     */
    private final double offset;
    private final FxValue size;
    private final FxValue alpha;
    private final int color;
    private final boolean portColor, additive;
    /**
     * A pulse of 0 disables the pulse; `pulseSpeed` is in cycles per unit of `ctx.time`; `flicker`
     * is passed through `FxNoise.clamp` before use.
     */
    private final double pulse, pulseSpeed, flicker;
    /**
     * `frames` is stacked vertically in the texture; `frameRate` is in frames per unit of
     * `ctx.time`.
     */
    private final int frames;
    private final double frameRate;
    /** Point indices skipped by {@code skip} — see {@link FxSkip}. */
    private final int[] skip;

    /**
     * Throws `IllegalArgumentException` for an unknown mode, face name or blend; every other key
     * falls back to a default.
     */
    private GlowLayer(JsonObject json) {
        this.skip = FxSkip.parse(json);
        this.texture = FxTexture.required(json, "glow");
        this.at = json.has("at") ? json.get("at").getAsString() : "glow";
        String mode = json.has("mode") ? json.get("mode").getAsString() : "faces";
        if (!mode.equals("faces") && !mode.equals("halo")) {
            throw new IllegalArgumentException("glow 'mode' must be faces or halo");
        }
        this.halo = mode.equals("halo");
        // Which faces of an area block glow: "outer"/"all", or a list of directions.
        this.faces = EnumSet.allOf(Direction.class);
        boolean outer = true;
        if (json.has("faces")) {
            JsonElement el = json.get("faces");
            if (el.isJsonArray()) {
                // A direction list replaces all six defaults; duplicates collapse in the
                // `EnumSet`, and an empty list leaves no faces, which `create` then reports as
                // having nothing to draw.
                faces.clear();
                for (JsonElement d : el.getAsJsonArray()) {
                    // Lowercased first, so "UP" and "up" both match; `byName` gives null for
                    // anything else.
                    Direction dir = Direction.byName(d.getAsString().toLowerCase(Locale.ROOT));
                    if (dir == null) {
                        throw new IllegalArgumentException(
                                "glow 'faces' has an unknown direction: " + d.getAsString());
                    }
                    faces.add(dir);
                }
            } else {
                String value = el.getAsString();
                if (!value.equals("outer") && !value.equals("all")) {
                    throw new IllegalArgumentException(
                            "glow 'faces' must be outer, all or a list of directions");
                }
                outer = value.equals("outer");
            }
        }
        this.outerOnly = outer;
        this.offset = json.has("offset") ? json.get("offset").getAsDouble() : 0.01D;
        this.size = FxValue.parse(json, "size", 1D);
        this.alpha = FxValue.parse(json, "alpha", 1D);
        this.color = FxColor.parse(json, "color", 0xFFFFFF);
        this.portColor = FxColor.port(json);
        String blend = json.has("blend") ? json.get("blend").getAsString() : "additive";
        if (!blend.equals("translucent") && !blend.equals("additive")) {
            throw new IllegalArgumentException("glow 'blend' must be translucent or additive");
        }
        this.additive = blend.equals("additive");
        this.pulse = json.has("pulse") ? json.get("pulse").getAsDouble() : 0D;
        this.pulseSpeed = json.has("pulse_speed") ? json.get("pulse_speed").getAsDouble() : 1D;
        this.flicker = FxNoise.clamp(json.has("flicker") ? json.get("flicker").getAsDouble() : 0D);
        // Zero or negative frames become 1, which keeps the divisions in `frameV` and the v ranges
        // in the renderers well defined.
        this.frames = Math.max(1, json.has("frames") ? json.get("frames").getAsInt() : 1);
        this.frameRate = json.has("frame_rate") ? json.get("frame_rate").getAsDouble() : 10D;
    }

    public static GlowLayer parse(JsonObject json) {
        return new GlowLayer(json);
    }

    @Override
    public @Nullable State create(FxShared shared) {
        if (halo) {
            double[] points = shared.points(at);
            // Needs at least one whole xyz triple, and at least one triple left after skipping;
            // the unfiltered points go to `Halos`, which applies the skip at render time.
            if (points == null || points.length < 3 || FxSkip.keep(points, skip).length < 3) {
                FxLog.warnOnce("Glow layer: halo mode needs a non-empty point anchor named '{}'", at);
                return null;
            }
            return new Halos(points, shared.seed());
        }
        long[] cells = shared.area(at);
        if (cells == null || cells.length == 0) {
            FxLog.warnOnce("Glow layer: faces mode needs a non-empty area anchor named '{}'", at);
            return null;
        }
        // One entry per drawn face, starting as full-block quads; with outerOnly,
        // faces against another cell of the area are skipped.
        var set = new LongOpenHashSet(cells);
        List<double[]> list = new ArrayList<>();
        List<Long> owners = new ArrayList<>();
        List<Direction> dirs = new ArrayList<>();
        for (long cell : cells) {
            for (Direction listed : faces) {
                // Listed directions are turned by the placement rotation, so the faces follow the
                // rotated structure.
                Direction dir = shared.rotation.rotate(listed);
                // A packed neighbour inside the area means the face is interior and, with
                // `outerOnly`, is not drawn.
                if (outerOnly && set.contains(BlockPos.offset(cell, dir))) continue;
                // 18 values: four corner triples, the normal and the center, as laid out in
                // `Faces`.
                double[] q = new double[18];
                face(q, BlockPos.getX(cell), BlockPos.getY(cell), BlockPos.getZ(cell),
                        dir, 0, 0, 0, 1, 1, 1);
                list.add(q);
                owners.add(cell);
                dirs.add(dir);
            }
        }
        if (list.isEmpty()) {
            FxLog.warnOnce("Glow layer: no faces to draw for '{}'", at);
            return null;
        }
        // Unboxed into a parallel array; index i of `quads`, `cellOf` and `dirs` always describes
        // the same face.
        long[] cellOf = new long[owners.size()];
        for (int i = 0; i < cellOf.length; i++) cellOf[i] = owners.get(i);
        return new Faces(list.toArray(new double[0][]), cellOf, dirs.toArray(new Direction[0]), shared.seed());
    }

    /**
     * A face's corners, normal and center, pushed out by the offset.
     */
    private void face(double[] result, int x, int y, int z, Direction dir,
                      double bx0, double by0, double bz0, double bx1, double by1, double bz1) {
        double o = offset;
        double x0 = x + bx0, x1 = x + bx1, y0 = y + by0, y1 = y + by1, z0 = z + bz0, z1 = z + bz1;
        // Corner order matters to the renderers: corners 0 and 1 get u=0 and corners 2 and 3 get
        // u=1, while corners 0 and 3 get the frame's top v and corners 1 and 2 its bottom v.
        double[] q = switch (dir) {
            case UP -> new double[]{x0, y1 + o, z1, x1, y1 + o, z1, x1, y1 + o, z0, x0, y1 + o, z0};
            case DOWN -> new double[]{x0, y0 - o, z0, x1, y0 - o, z0, x1, y0 - o, z1, x0, y0 - o, z1};
            case NORTH -> new double[]{x1, y1, z0 - o, x1, y0, z0 - o, x0, y0, z0 - o, x0, y1, z0 - o};
            case SOUTH -> new double[]{x0, y1, z1 + o, x0, y0, z1 + o, x1, y0, z1 + o, x1, y1, z1 + o};
            case WEST -> new double[]{x0 - o, y1, z0, x0 - o, y0, z0, x0 - o, y0, z1, x0 - o, y1, z1};
            case EAST -> new double[]{x1 + o, y1, z1, x1 + o, y0, z1, x1 + o, y0, z0, x1 + o, y1, z0};
        };
        System.arraycopy(q, 0, result, 0, 12);
        result[12] = dir.getStepX();
        result[13] = dir.getStepY();
        result[14] = dir.getStepZ();
        // The center is the box midpoint moved out along the normal by half the extent plus the
        // offset; for a full block at x=5 facing EAST with offset 0.01 this gives 5.5 + 0.5 + 0.01
        // = 6.01, with y and z left at their midpoints.
        result[15] = (x0 + x1) / 2 + dir.getStepX() * ((x1 - x0) / 2 + o);
        result[16] = (y0 + y1) / 2 + dir.getStepY() * ((y1 - y0) / 2 + o);
        result[17] = (z0 + z1) / 2 + dir.getStepZ() * ((z1 - z0) / 2 + o);
    }

    /** The brightness now: alpha, then pulse, then flicker. */
    private int strength(FxContext ctx, double phase, long seed) {
        // The current intensity drives alpha, which is scaled by `ctx.fade` before pulse and
        // flicker multiply it.
        double ws = ctx.intensity.now();
        double a = alpha.at(ws) * ctx.fade;
        if (pulse != 0D) {
            // Pulse 0.5 swings the factor between 0.5 and 1.5 over one cycle; `phase` shifts the
            // cycle per point.
            a *= 1D + pulse * Math.sin(ctx.time * pulseSpeed * Math.PI * 2D + phase);
        }
        if (flicker > 0D) {
            // Flicker subtracts a noise-scaled share, so flicker 0.3 removes up to 0.3 times the
            // noise value of the brightness.
            a *= 1D - flicker * FxNoise.value(ctx.time * 14D + phase * 10D, seed);
        }
        // Truncating cast to a 0–255 alpha byte.
        return (int) (255D * FxNoise.clamp(a));
    }

    private int color(int alphaByte, FxContext ctx) {
        int rgb = FxColor.pick(portColor, color, ctx);
        // Additive blend uses `FxColor.additive`; translucent uses plain ARGB with a shade of 1.
        return additive ? FxColor.additive(alphaByte, rgb) : FxColor.argb(alphaByte, rgb, 1D);
    }

    /** The v of the chosen animation frame. */
    private float frameV(FxContext ctx, double phase) {
        // With one frame the quad spans v 0 to 1, the whole texture.
        if (frames <= 1) return 0f;
        // `floorMod` keeps the frame in [0, frames) even for negative sums; with 4 frames, rate
        // 10, time 0.35 and phase 0, floor(3.5)=3 gives v 0.75 to 1.0.
        int frame = Math.floorMod((long) Math.floor(ctx.time * frameRate + phase * frames), frames);
        return (float) frame / frames;
    }

    private RenderType renderType() {
        // Additive glow uses the `eyes` type; translucent uses `entityTranslucent`.
        return additive ? RenderType.eyes(texture) : RenderType.entityTranslucent(texture);
    }

    /** Cached quads for faces mode, each with one owning cell and its drawn direction. */
    private final class Faces implements State {
        /** Corner xyz × 4, normal xyz, center xyz. */
        private final double[][] quads;
        private final long[] cells;
        private final Direction[] dirs;
        /**
         * Last shape seen per quad; all start null, so the first `scan` refits every quad.
         */
        private final VoxelShape[] shapes;
        private final long seed;
        private @Nullable RenderType type;

        Faces(double[][] quads, long[] cells, Direction[] dirs, long seed) {
            this.quads = quads;
            this.cells = cells;
            this.dirs = dirs;
            this.shapes = new VoxelShape[quads.length];
            this.seed = seed;
        }

        @Override
        public void scan(FxContext ctx) {
            for (int i = 0; i < quads.length; i++) {
                var shape = ctx.shape(cells[i]);
                // Compared by identity, so a quad is refitted only when `ctx.shape` returns a
                // different object.
                if (shape == shapes[i]) continue;
                shapes[i] = shape;
                // An empty shape falls back to the full block bounds.
                long cell = cells[i];
                if (shape.isEmpty()) {
                    face(quads[i], BlockPos.getX(cell), BlockPos.getY(cell), BlockPos.getZ(cell),
                            dirs[i], 0, 0, 0, 1, 1, 1);
                } else {
                    // Fitted to the shape's bounding box, so for a bottom slab the UP face sits at
                    // the slab's top.
                    face(quads[i], BlockPos.getX(cell), BlockPos.getY(cell), BlockPos.getZ(cell),
                            dirs[i],
                            shape.min(Direction.Axis.X), shape.min(Direction.Axis.Y), shape.min(Direction.Axis.Z),
                            shape.max(Direction.Axis.X), shape.max(Direction.Axis.Y), shape.max(Direction.Axis.Z));
                }
            }
        }

        @Override
        public double reach() {
            // Geometry reaches beyond the cells only by the offset.
            return Math.abs(offset);
        }

        @Override
        public void render(FxContext ctx) {
            // One brightness with phase 0 for all faces, so the whole area pulses and flickers
            // together.
            int a = strength(ctx, 0D, seed);
            // Below 2 out of 255 nothing is drawn and no buffer is fetched.
            if (a < 2) return;
            if (type == null) type = renderType();
            VertexConsumer vc = ctx.buffers.getBuffer(type);
            int col = color(a, ctx);
            float v0 = frameV(ctx, 0D), v1 = v0 + 1f / frames;
            int light = LightTexture.FULL_BRIGHT;
            for (double[] q : quads) {
                // Dot product of the center-to-camera vector with the normal; zero or less means
                // the camera is behind or level with the face, so it is skipped.
                double toCamera = (ctx.cameraX - q[15]) * q[12]
                        + (ctx.cameraY - q[16]) * q[13]
                        + (ctx.cameraZ - q[17]) * q[14];
                if (toCamera <= 0D) continue;
                FxMesh.quad(vc, ctx.pose,
                        q[0], q[1], q[2], 0f, v0,
                        q[3], q[4], q[5], 0f, v1,
                        q[6], q[7], q[8], 1f, v1,
                        q[9], q[10], q[11], 1f, v0,
                        col, light, q[12], q[13], q[14]);
            }
        }
    }

    /** A camera-facing sprite at each point — {@code skip}, size, alpha and pulse per point. */
    private final class Halos implements State {
        /**
         * Flat xyz triples, one per point; any trailing partial triple is ignored by the render
         * loop.
         */
        private final double[] points;
        private final long seed;
        private @Nullable RenderType type;

        Halos(double[] points, long seed) {
            this.points = points;
            this.seed = seed;
        }

        @Override
        public double reach() {
            // Half the larger configured size, widened by the pulse; size 1 with pulse 0.5 gives 1
            // × 1.5 × 0.5 = 0.75.
            return Math.max(size.idle(), size.working()) * (1D + Math.abs(pulse)) * 0.5D;
        }

        @Override
        public void render(FxContext ctx) {
            // Half-width of every sprite at the current intensity; zero or negative draws nothing.
            double s = size.at(ctx.intensity.now()) * 0.5D;
            if (s <= 0D) return;
            if (type == null) type = renderType();
            // Fetched only once a point is bright enough, so a frame where every point is dim
            // touches no buffer.
            VertexConsumer vc = null;
            for (int p = 0; p + 2 < points.length; p += 3) {
                // `p / 3` is the point index that `skip` lists.
                if (skip.length > 0 && FxSkip.has(skip, p / 3)) continue;
                // Per-point phase in radians from a hash of the index and seed; it offsets pulse,
                // flicker and animation frame.
                double phase = FxNoise.hash(p, seed) * Math.PI * 2D;
                int a = strength(ctx, phase, seed + p);
                if (a < 2) continue;
                if (vc == null) vc = ctx.buffers.getBuffer(type);
                // The size swings by half the pulse amplitude, so pulse 0.4 gives 0.8 to 1.2 times
                // `s`.
                double grow = pulse == 0D ? 1D
                        : 1D + pulse * 0.5D * Math.sin(ctx.time * pulseSpeed * Math.PI * 2D + phase);
                double h = s * grow;
                // Camera left and up vectors scaled to the half-width; the four corners are the
                // point plus and minus each.
                double lx = ctx.leftX * h, ly = ctx.leftY * h, lz = ctx.leftZ * h;
                double ux = ctx.upX * h, uy = ctx.upY * h, uz = ctx.upZ * h;
                double x = points[p], y = points[p + 1], z = points[p + 2];
                float v0 = frameV(ctx, phase), v1 = v0 + 1f / frames;
                FxMesh.facing(vc, ctx.pose,
                        x + lx + ux, y + ly + uy, z + lz + uz, 0f, v0,
                        x + lx - ux, y + ly - uy, z + lz - uz, 0f, v1,
                        x - lx - ux, y - ly - uy, z - lz - uz, 1f, v1,
                        x - lx + ux, y - ly + uy, z - lz + uz, 1f, v0,
                        color(a, ctx), LightTexture.FULL_BRIGHT, -ctx.lookX, -ctx.lookY, -ctx.lookZ, 0D, 1D, 0D);
            }
        }
    }
}
