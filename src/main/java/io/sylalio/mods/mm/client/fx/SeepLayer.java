package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Seeps running down the walls around drip points: streams run down the sides of
 * the blocks a drip point hangs from and trail under them to the drip point, with
 * wall stains on dry sides and a small patch under each point.
 *
 * <ul>
 *   <li>{@code at} - column anchor of the drip points (default {@code drips});</li>
 *   <li>{@code top} - height or point anchor where the seep starts (default
 *   {@code seep_top});</li>
 *   <li>{@code color}, {@code texture}, {@code palette} (7 colours, darkest first),
 *   the port colour options and {@code glow} (full-bright pixels);</li>
 *   <li>{@code alpha}, {@code speed};</li>
 *   <li>{@code chance} - chance for each open side to carry a stream (default 0.6,
 *   at least one side runs);</li>
 *   <li>{@code streams} - streams per side, 1-4 (default 1);</li>
 *   <li>{@code side_streams} - per-side counts in layout orientation, an object
 *   naming north, east, south or west;</li>
 *   <li>{@code point_streams} - per-drip-point side counts, null entries use the
 *   defaults;</li>
 *   <li>{@code faces} - the sides the streams run down (omitted = picked by
 *   chance);</li>
 *   <li>{@code point_faces} - per-drip-point sides, null entries use
 *   {@code faces};</li>
 *   <li>{@code stains} - stains on dry sides (default true);</li>
 *   <li>{@code drip_patch} - patch under each drip point (default true);</li>
 *   <li>{@code skip} - drip points to leave out.</li>
 * </ul>
 *
 * <p>LOD: 0 = full streams, stains and patches; 1 = simple streams, stains and
 * patches; 2 = simple streams only.
 */
public final class SeepLayer implements FxLayer {
    /**
     * Used only when no 'palette' is given. Like a parsed palette it holds exactly 7 stops,
     * because color() and the shades loop index 0..6.
     */
    private static final int[] DEFAULT_PALETTE = {
            0x240306, 0x37050A, 0x4C080D, 0x5F0C11, 0x741416,
            0x8C2421, 0xA8473F
    };
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("mm", "textures/fx/blood_white.png");
    /**
     * Caps a stream at 16 blocks (256 pixel rows) and sizes Face.light.
     */
    private static final int MAX_BLOCKS = 16;

    /**
     * Blocks a quad sits off the surface it lies on, so it doesn't z-fight with the block face.
     * px() pushes outward along the face normal, and flat quads move up or down.
     */
    private static final double OFF = 0.0045;

    /**
     * Side order for every world-side array and mask in this class: perSide, toWorld, the scan
     * masks and a face's position modulo 4 in faces[i]. It differs from Direction.get2DDataValue
     * order (south, west, north, east), which the json masks and counts use. Values crossing
     * between the two orders always go through index() or rotatedMask().
     */
    private static final int[][] DIRECTIONS = {
            {-1, 0}, // 0 west
            {1, 0},  // 1 east
            {0, -1}, // 2 north
            {0, 1}   // 3 south
    };

    private final String at;
    private final String top;
    private final int fixedColor;
    private final @Nullable ResourceLocation tintTexture;
    private final int[] palette;
    private final boolean portColor;
    private final boolean glow;
    private final double[] shades = new double[7];
    private final double alpha;
    private final double chance;
    private final double speed;
    private final boolean stains;
    private final boolean dripPatch;
    private final int faceMask;
    private final int[] pointMasks;
    private final int streams;
    private final int[] sideStreams;
    private final int[][] pointStreams;
    private final int[] skip;

    private SeepLayer(JsonObject json) {
        this.skip = FxSkip.parse(json);
        this.at = json.has("at") ? json.get("at").getAsString() : "drips";
        this.top = json.has("top") ? json.get("top").getAsString() : "seep_top";
        this.fixedColor = FxColor.parse(json, "color", -1);
        ResourceLocation parsed = null;
        if (json.has("texture")) {
            parsed = ResourceLocation.tryParse(json.get("texture").getAsString());
            if (parsed == null) {
                throw new IllegalArgumentException("seep 'texture' is not a valid id: " + json.get("texture").getAsString());
            }
        }
        // Naming the built-in texture counts as no texture, so the layer stays in palette mode.
        this.tintTexture = TEXTURE.equals(parsed) ? null : parsed;
        this.palette = json.has("palette") ? parsePalette(json.getAsJsonArray("palette")) : DEFAULT_PALETTE;
        this.portColor = FxColor.port(json) || FxColor.portTexture(json);
        this.glow = json.has("glow") && json.get("glow").getAsBoolean();
        double mean = 0;
        // Each stop's shade is its luminance over the palette's mean luminance, so tinting keeps
        // the palette's relative contrast; a stop at the mean gets 1.0. An all-black palette (mean
        // 0) gives every shade 1 instead of dividing by zero.
        for (int c : this.palette) mean += FxColor.luminance(c) / this.palette.length;
        for (int i = 0; i < 7; i++) {
            this.shades[i] = mean <= 0 ? 1 : FxColor.luminance(this.palette[i]) / mean;
        }
        this.alpha = json.has("alpha") ? json.get("alpha").getAsDouble() : 1;
        this.chance = json.has("chance") ? json.get("chance").getAsDouble() : 0.6;
        this.speed = json.has("speed") ? json.get("speed").getAsDouble() : 1;
        this.stains = !json.has("stains") || json.get("stains").getAsBoolean();
        this.dripPatch = !json.has("drip_patch") || json.get("drip_patch").getAsBoolean();
        // Checked before getAsInt so a string or object fails with a clear message. A fractional
        // number loses its fraction, and values outside 1-4 are clamped rather than rejected.
        if (json.has("streams") && (!json.get("streams").isJsonPrimitive() || !json.get("streams").getAsJsonPrimitive().isNumber())) {
            throw new IllegalArgumentException("seep 'streams' must be a number from 1 to 4");
        }
        this.streams = Math.max(1, Math.min(4, json.has("streams") ? json.get("streams").getAsInt() : 1));
        // All zeros here send every side to 'streams'.
        this.sideStreams = json.has("side_streams") ? countsOf(json.get("side_streams")) : new int[4];
        if (json.has("point_streams")) {
            if (!json.get("point_streams").isJsonArray()) {
                throw new IllegalArgumentException("seep 'point_streams' must be a list with one entry per drip point");
            }
            JsonArray ps = json.getAsJsonArray("point_streams");
            this.pointStreams = new int[ps.size()][];
            for (int i = 0; i < ps.size(); i++) {
                // A null entry keeps the defaults for that point; points past the end of the list
                // do too.
                this.pointStreams[i] = ps.get(i).isJsonNull() ? null : countsOf(ps.get(i));
            }
        } else {
            this.pointStreams = new int[0][];
        }
        // -1 means no explicit sides, leaving the pick to chance. An empty list gives mask 0,
        // which turns every stream off and leaves only stains.
        this.faceMask = json.has("faces") ? maskOf(json.get("faces")) : -1;
        if (json.has("point_faces")) {
            if (!json.get("point_faces").isJsonArray()) {
                throw new IllegalArgumentException("seep 'point_faces' must be a list with one entry per drip point");
            }
            JsonArray pf = json.getAsJsonArray("point_faces");
            this.pointMasks = new int[pf.size()];
            for (int i = 0; i < pf.size(); i++) {
                // A null entry becomes -1 so that point falls back to 'faces'.
                this.pointMasks[i] = pf.get(i).isJsonNull() ? -1 : maskOf(pf.get(i));
            }
        } else {
            this.pointMasks = new int[0];
        }
    }

    /** Bit mask of the listed horizontal faces, one bit per 2D data value. */
    private static int maskOf(JsonElement el) {
        // A single name is accepted as a one-element list. Bits follow get2DDataValue in layout
        // orientation, e.g. ["north", "east"] gives 1<<2 | 1<<3 = 12.
        JsonArray one = new JsonArray();
        JsonArray arr = el.isJsonArray() ? el.getAsJsonArray() : one;
        if (!el.isJsonArray()) one.add(el);
        int mask = 0;
        for (JsonElement e : arr) {
            Direction dir = e.isJsonPrimitive() ? Direction.byName(e.getAsString().toLowerCase(Locale.ROOT)) : null;
            if (dir == null || dir.getAxis() == Direction.Axis.Y) {
                throw new IllegalArgumentException("seep 'faces' must list north, east, south or west");
            }
            mask |= 1 << dir.get2DDataValue();
        }
        return mask;
    }

    /** Stream counts per horizontal face, indexed by 2D data value; 0 means use the default. */
    private static int[] countsOf(JsonElement el) {
        if (!el.isJsonObject()) {
            throw new IllegalArgumentException("seep streams per side must be an object like {\"north\": 3, \"east\": 1}");
        }
        int[] counts = new int[4];
        for (Map.Entry<String, JsonElement> en : el.getAsJsonObject().entrySet()) {
            Direction dir = Direction.byName(en.getKey().toLowerCase(Locale.ROOT));
            if (dir == null || dir.getAxis() == Direction.Axis.Y) {
                throw new IllegalArgumentException("seep streams per side must be named north, east, south or west");
            }
            if (!en.getValue().isJsonPrimitive() || !en.getValue().getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException("seep streams per side must be numbers from 1 to 4");
            }
            int n = en.getValue().getAsInt();
            // Counts below 1 become 0, the "use the default" marker, and counts above 4 are cut to
            // 4. So {"north": 0} does not silence a side.
            counts[dir.get2DDataValue()] = n < 1 ? 0 : Math.min(4, n);
        }
        return counts;
    }

    /** Face direction for a DIRECTIONS index. */
    private static Direction direction(int index) {
        return switch (index) {
            case 0 -> Direction.WEST;
            case 1 -> Direction.EAST;
            case 2 -> Direction.NORTH;
            default -> Direction.SOUTH;
        };
    }

    /** DIRECTIONS index for a step vector. */
    private static int index(int dx, int dz) {
        for (int d = 0; d < 4; d++) {
            if (SeepLayer.DIRECTIONS[d][0] == dx && SeepLayer.DIRECTIONS[d][1] == dz) return d;
        }
        // Callers only pass horizontal steps, so this fallback to west is not reached.
        return 0;
    }

    /** Layout face mask rotated into world sides, indexed like DIRECTIONS; -1 stays -1. */
    private static int rotatedMask(int faces, Rotation rotation) {
        // -1 passes through unchanged so pick() still rolls by chance.
        if (faces < 0) return -1;
        int mask = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Bits are read by layout 2D data value and written by world DIRECTIONS index. For
            // example, north under CLOCKWISE_90 turns east and sets bit 1.
            if ((faces & (1 << dir.get2DDataValue())) != 0) {
                Direction turned = rotation.rotate(dir);
                mask |= 1 << index(turned.getStepX(), turned.getStepZ());
            }
        }
        return mask;
    }

    private static int[] parsePalette(JsonArray array) {
        if (array.size() != 7) {
            throw new IllegalArgumentException("seep 'palette' needs 7 colours, darkest first");
        }
        int[] out = new int[7];
        for (int i = 0; i < 7; i++) {
            // Each entry goes into a one-key object so it parses with the same rules as 'color'.
            JsonObject holder = new JsonObject();
            holder.add("c", array.get(i));
            out[i] = FxColor.parse(holder, "c", 0);
        }
        return out;
    }

    public static SeepLayer parse(JsonObject json) {
        return new SeepLayer(json);
    }

    @Override
    public @Nullable State create(FxShared shared) {
        FxColumn[] columns = FxSkip.keep(shared.columns(at, null), skip);
        Double seepTop = shared.height(top);
        double[] tops = seepTop == null ? shared.points(top) : null;
        if (columns == null) return null;
        // Points come as three values each, so fewer than 3 values means not even one point. A
        // height anchor of that name wins over points.
        if (seepTop == null && (tops == null || tops.length < 3)) {
            FxLog.warnOnce("Seep layer: no height or point anchor named '{}'", top);
            return null;
        }
        Face[][] faces = new Face[columns.length][];
        for (int i = 0; i < columns.length; i++) {
            FxColumn c = columns[i];
            // The middle value of each point's triple is its seep top. A column whose index is
            // past the last point reuses the last one, e.g. 6 values and index 5 read tops[4].
            double columnTop = seepTop != null ? seepTop : tops[Math.min(c.index, tops.length / 3 - 1) * 3 + 1];
            // One row per pixel of height: a top 2.5 blocks above the source gives 40 rows. A top
            // at or below the source leaves faces[i] null, which scan and render skip.
            int rows = (int) Math.round((columnTop - c.top) * 16);
            if (rows <= 0) continue;
            rows = Math.min(rows, MAX_BLOCKS * 16);
            // Seeded only from the shared seed and the point's index, so a point gets the same
            // wander and stain placement every time the state is built.
            RandomSource random = RandomSource.create(shared.seed() ^ 0x5DEECE66DL ^ c.index * -7046029254386353131L);
            // Stream counts per side, indexed like DIRECTIONS in world orientation.
            int[] perSide = sideCounts(c.index, shared.rotation);
            int most = Math.max(Math.max(perSide[0], perSide[1]), Math.max(perSide[2], perSide[3]));
            // The blocks the drip point hangs from: a point on a block edge spans two.
            int x1 = (int) Math.floor(c.x + 1.0E-6), z1 = (int) Math.floor(c.z + 1.0E-6);
            // Within 1e-6 of a whole number counts as on the edge. The +1e-6 in the floor above
            // keeps a value just under a whole number from flooring one block low. E.g. x = 4.0
            // gives x0 = 3 and x1 = 4, covering both blocks.
            boolean spanX = Math.abs(c.x - x1) < 1.0E-6, spanZ = Math.abs(c.z - z1) < 1.0E-6;
            int x0 = spanX ? x1 - 1 : x1, z0 = spanZ ? z1 - 1 : z1;
            // A point on an edge gets a second row of lines, one per block across the side. It
            // also gets at least two lines per side, so a single stream can pair across two
            // blocks.
            int depthRows = (spanX || spanZ) ? 2 : 1;
            int lines = depthRows > 1 ? Math.max(2, most) : most;
            // Faces are laid out as faces[i][(r * lines + s) * 4 + d]. So index % 4 is the world
            // side, and f - 4 is the previous line on the same side and row. Inactive lines still
            // take their slot so this arithmetic holds everywhere.
            faces[i] = new Face[depthRows * 4 * lines];
            int f = 0;
            for (int r = 0; r < depthRows; r++) {
                for (int s = 0; s < lines; s++) {
                    for (int d = 0; d < 4; d++) {
                        boolean xFace = DIRECTIONS[d][0] != 0;
                        // Width counts blocks along the side and depth blocks across it; both are
                        // 1 or 2. Rows past depth stay inactive.
                        int width = xFace ? z1 - z0 + 1 : x1 - x0 + 1;
                        int depth = xFace ? x1 - x0 + 1 : z1 - z0 + 1;
                        int n = perSide[d];
                        // A single stream on a two-block-wide side gets a second line on the other block.
                        boolean pair = n == 1 && width > 1;
                        boolean active = (s < n || (pair && s == 1)) && r < depth;
                        int across = 0, slot = -1;
                        if (active && n > 1) {
                            // Spread the streams evenly across the side with a little stable jitter.
                            double gap = ((width * 16 - 7) / (double) (n - 1));
                            // Jitter grows with the gap, from 0 to 2 pixels, and is 0 while gaps
                            // are 3 pixels or less. Example: one block wide with 3 streams gives
                            // gap = 9 / 2 = 4.5, jitter 0, and spots 3, 8 and 12.
                            int jitter = (int) Math.max(0, Math.min(2, Math.floor((gap - 3) / 2)));
                            int spot = 3 + (int) Math.round(s * gap) + (int) Math.round((FxNoise.hash(s * 13 + d * 5 + r, c.seed) * 2 - 1) * jitter);
                            across = spot / 16;
                            // Spots of 16 or more fall on the second block. The slot is kept off
                            // the cell's outer pixel columns 0 and 15.
                            slot = Math.max(1, Math.min(14, spot % 16));
                        } else if (width > 1) {
                            // Hashed from side, row and column seed, so the same block is
                            // preferred on every rebuild. The pair's second line takes the other
                            // block.
                            int preferred = FxNoise.hash(d * 7 + r, c.seed) < 0.5 ? 0 : 1;
                            across = pair && s == 1 ? 1 - preferred : preferred;
                        }
                        int along = Math.min(r, depth - 1);
                        int cx = xFace ? x0 + along : x0 + across;
                        int cz = xFace ? z0 + across : z0 + along;
                        Face face = new Face(c, cx, cz, spanX, spanZ, DIRECTIONS[d][0], DIRECTIONS[d][1],
                                columnTop, rows, random, slot, active, s == 0);
                        if (pair && s == 1) face.twin = faces[i][f - 4];
                        faces[i][f++] = face;
                    }
                }
            }
        }
        // Map layout sides to world sides.
        int[] toWorld = new int[4];
        for (int d = 0; d < 4; d++) {
            Direction layoutDir = direction(d), worldDir = shared.rotation.rotate(layoutDir);
            toWorld[d] = index(worldDir.getStepX(), worldDir.getStepZ());
        }
        // One roll per side and column, shared by all lines on that side.
        for (int i = 0; i < columns.length; i++) {
            if (faces[i] == null) continue;
            // A generator separate from the per-face one, so these rolls don't shift the wander
            // and stain draws.
            RandomSource rolls = RandomSource.create(shared.seed() ^ 0x51EE7L ^ columns[i].index * 2685821657736338717L);
            for (int d = 0; d < 4; d++) {
                double roll = rolls.nextDouble();
                // d walks layout sides and toWorld[d] picks the matching world slot, so a side
                // keeps its roll when the layout is rotated. Every line of that side (stride 4)
                // shares the roll, so a side runs or stays dry as a whole. This overwrites the
                // roll each Face drew in its constructor.
                for (int s = toWorld[d]; s < faces[i].length; s += 4) faces[i][s].pickRoll = roll;
            }
        }
        // Explicit face masks in world sides; -1 leaves the pick to chance.
        int[] chosen = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Looked up by the point's own index, as with point_streams. An explicit per-point
            // mask, even 0, overrides 'faces'.
            int own = columns[i].index < this.pointMasks.length ? this.pointMasks[columns[i].index] : -1;
            chosen[i] = rotatedMask(own >= 0 ? own : this.faceMask, shared.rotation);
        }
        // A fixed colour wins over a texture; -1 means palette mode.
        int baseTint = fixedColor >= 0 ? fixedColor : tintTexture == null ? -1 : FxPortColor.texture(tintTexture);
        return new Seeps(columns, faces, chosen, toWorld, baseTint);
    }

    /** Stream counts per side for one drip point, indexed like DIRECTIONS in world orientation. */
    private int[] sideCounts(int point, Rotation rotation) {
        int[] own = point < this.pointStreams.length ? this.pointStreams[point] : null;
        int[] result = new int[4];
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            int side = dir.get2DDataValue();
            // A per-point count wins, then side_streams, then streams; a zero in either list falls
            // through. The result is stored by world side after rotation.
            int count = own != null && own[side] > 0 ? own[side] : this.sideStreams[side] > 0 ? this.sideStreams[side] : this.streams;
            Direction turned = rotation.rotate(dir);
            result[index(turned.getStepX(), turned.getStepZ())] = count;
        }
        return result;
    }

    /**
     * How many pixels (0..15) the shape's surface sits inside the face plane at the
     * sample, or {@code fallback} where the shape has nothing there.
     */
    private static int insetOf(VoxelShape shape, Face f, double y, double u, int fallback) {
        // A positive face measures the shape's far edge, a negative face its near edge. Infinity
        // means the shape has nothing at that sample.
        double edge = f.xFace
                ? (f.sign > 0 ? shape.max(Direction.Axis.X, y, u) : shape.min(Direction.Axis.X, y, u))
                : (f.sign > 0 ? shape.max(Direction.Axis.Z, u, y) : shape.min(Direction.Axis.Z, u, y));
        if (Double.isInfinite(edge)) return fallback;
        // On a +x face, a shape reaching x = 0.75 at the sample sits (1 - 0.75) * 16 = 4 pixels
        // in. Results clamp to 0-15.
        int px = (int) Math.round((f.sign > 0 ? 1 - edge : edge) * 16);
        return Math.max(0, Math.min(15, px));
    }

    /** Shape-surface inset at one u pixel, -1 outside the cell or where the shape has nothing. */
    private static int insetAt(VoxelShape shape, Face f, double y, int u) {
        if (u < f.cellMin || u > f.cellMin + 15) return -1;
        return insetOf(shape, f, y, (u - f.cellMin + 0.5) / 16, -1);
    }

    /** Whether a stream fits at {@code u}: it and both neighbouring pixels share the same inset. */
    private static boolean fits(VoxelShape shape, Face f, double y, int u) {
        // Pixel columns 0 and 15 never fit, since one neighbour would lie outside the cell.
        if (u <= f.cellMin || u >= f.cellMin + 15) return false;
        int in = insetOf(shape, f, y, (u - f.cellMin + 0.5) / 16, -1);
        return in >= 0 && insetAt(shape, f, y, u - 1) == in && insetAt(shape, f, y, u + 1) == in;
    }

    /** Pixel colour: a palette stop, or the tint shaded by that stop's relative brightness. */
    private int color(int tint, int index, double a) {
        // Alpha clamps here, so callers may pass values above 255 (e.g. json alpha above 1) and
        // they saturate.
        int al = (int) Math.max(0, Math.min(255, a));
        int i = Math.max(0, Math.min(6, index));
        // Palette mode puts the stop's RGB under the alpha; tinted mode scales the tint by the
        // stop's shade.
        return tint >= 0 ? FxColor.argb(al, tint, shades[i]) : (al << 24) | palette[i];
    }

    /**
     * One line of a stream on one side of one block. Position, path and stain are fixed at
     * creation; exposure, pick, join and shaping fields are rewritten on each scan.
     */
    private static final class Face {
        final FxColumn column;
        final boolean xFace;
        final int sign, nx, nz;
        final int cellX, cellZ;
        final double plane;
        final double uCenter;
        final double u0;
        final double phase;
        final double flowSpeed;
        final double seepTop;
        final int rows;
        final int[] path;
        final long seed;
        double pickRoll;
        /** The first line of a paired wide side; this line stays dry while that one runs. */
        @Nullable
        Face twin;
        /** Whether the line is in use, whether it is its side's first line, and whether the drip point sits on a block edge. */
        final boolean active, lead, spans;
        /** Wall stain position, length and seed phase. */
        final double stainY, stainU, stainLen, stainPhase;
        /** Light in front of the face, one value per block from the top down. */
        final int[] light = new int[MAX_BLOCKS];
        /** Per-row inset (0..15) of the block surface the stream runs on. */
        final byte[] inset;
        /** Per-row stream pixel after moving around gaps in shaped blocks. */
        final int[] track;
        /** Rows hidden at the top, and the row where this line joins an earlier one on the same face. */
        int skip, join;
        /** Whether the track or inset differs from the plain flat path. */
        boolean shaped;
        /** Inset of the stain's block surface. */
        int stainInset;
        /** Light in front of the stain. */
        int stainLight;
        /** How far the flow pattern has moved, in rows. */
        double crawl;
        /** Whether the face has an open stretch with solid blocks behind it. */
        boolean exposed;
        /** Whether the stain's block is solid with open space in front of it. */
        boolean stainExposed;
        /** Whether every block behind the stream is opaque, hiding it from behind. */
        boolean hides;
        /** Whether the stain's block is opaque. */
        boolean stainHides;
        /** Whether the open side is covered right above the stream's top. */
        boolean ringAbove;
        boolean rivulet, stain;

        Face(FxColumn column, int cellX, int cellZ, boolean spanX, boolean spanZ, int dx, int dz,
             double seepTop, int rows, RandomSource random, int slot, boolean active, boolean lead) {
            this.column = column;
            this.active = active;
            this.lead = lead;
            this.spans = spanX || spanZ;
            this.xFace = dx != 0;
            this.sign = xFace ? dx : dz;
            this.nx = dx;
            this.nz = dz;
            this.cellX = cellX;
            this.cellZ = cellZ;
            // The plane is the block's low edge for west and north faces and its high edge for
            // east and south ones.
            this.plane = xFace ? (sign < 0 ? cellX : cellX + 1) : (sign < 0 ? cellZ : cellZ + 1);
            // The drip point's position along the side, or the block middle when the point sits on
            // an edge running along this side.
            this.uCenter = xFace
                    ? (spanZ ? cellZ + 0.5 : column.z) : (spanX ? cellX + 0.5 : column.x);
            this.seepTop = seepTop;
            this.rows = rows;
            this.pickRoll = random.nextDouble();
            this.u0 = uCenter + (random.nextDouble() - 0.5) * 0.3;
            this.phase = random.nextDouble();
            this.flowSpeed = 0.8 + 0.4 * random.nextDouble();
            this.seed = (long) (phase * 1E9);
            double base = (xFace ? cellZ : cellX) + 0.5;
            // the stain sits on a block seam somewhere between the seep top and the source
            int seams = Math.max(1, (int) Math.round(seepTop - column.top));
            // Example: seep top 4 and source top 1 give 3 seams, so stainY is 4, 3 or 2.
            this.stainY = seepTop - random.nextInt(seams);
            this.stainU = base + (random.nextDouble() - 0.5) * 0.5;
            this.stainLen = 0.2 + 0.35 * random.nextDouble();
            this.stainPhase = random.nextDouble();
            this.path = new int[rows];
            this.inset = new byte[rows];
            this.track = new int[rows];
            this.cellMin = (xFace ? cellZ : cellX) * 16;
            // slot >= 0 pins the start; -1 starts near the drip point.
            int target = (int) Math.floor(uCenter * 16);
            // Either a pinned slot, or the drip point's pixel nudged one pixel toward u0's side
            // about half the time. The unpinned start is kept within pixels 3-12 of the cell.
            int start = slot >= 0 ? cellMin + slot
                    : Math.max(cellMin + 3, Math.min(cellMin + 12, target + (u0 < uCenter ? -1 : 1) * (FxNoise.hash(7, seed) < 0.5 ? 1 : 0)));
            int cur = start;
            for (int row = 0; row < rows; row++) {
                boolean seamRow = row > 0 && row % 16 == 0;
                // The path may step one pixel at a block seam (45%) or on any row (4%). A step
                // more than two pixels from the start is dropped.
                if ((seamRow && FxNoise.hash(row, seed) < 0.45) || FxNoise.hash(row + 900, seed) < 0.04) {
                    int next = cur + (FxNoise.hash(row, seed + 3) < 0.5 ? -1 : 1);
                    if (Math.abs(next - start) <= 2) cur = next; // stay within two pixels of the start
                }
                path[row] = cur;
            }
            System.arraycopy(path, 0, track, 0, rows);
            // rows means no join until join() runs.
            this.join = rows;
        }

        /**
         * First world pixel of the cell along the side; set in the constructor before the start
         * pixel uses it.
         */
        final int cellMin;
    }

    /**
     * scan() reads blocks and decides which lines run, update() advances the flow, and render()
     * draws. lastMask starts at -1 so the first scan always picks.
     */
    private final class Seeps implements State {
        private final FxColumn[] columns;
        private final Face[][] faces;
        private final int[] lastMask, chosen, toWorld;
        /** Fixed or texture tint; -1 keeps palette mode. */
        private final int baseTint;
        private int tint = -1;
        private RenderType renderType;

        Seeps(FxColumn[] columns, Face[][] faces, int[] chosen, int[] toWorld, int baseTint) {
            this.baseTint = baseTint;
            this.columns = columns;
            this.faces = faces;
            this.chosen = chosen;
            this.toWorld = toWorld;
            this.lastMask = new int[columns.length];
            Arrays.fill(lastMask, -1);
        }

        @Override
        public void scan(FxContext ctx) {
            for (int i = 0; i < columns.length; i++) {
                Face[] list = faces[i];
                if (list == null) continue;
                int mask = 0;
                boolean changed = false;
                for (int d = 0; d < list.length; d++) {
                    Face f = list[d];
                    if (!f.active) continue;
                    int topBlock = (int) Math.round(f.seepTop);
                    // A face needs a block above the drip point unless the point sits on a block edge.
                    boolean ok = f.spans || f.column.blockAbove;
                    boolean hides = true;
                    int bottom = (int) Math.round(f.column.top), open = bottom;
                    if (ok) {
                        // Walk up while the face block is solid and the space in front of it open.
                        while (open < topBlock && ctx.passable(f.cellX + f.nx, open, f.cellZ + f.nz)
                                && ctx.solid(f.cellX, open, f.cellZ)) {
                            hides &= ctx.opaque(f.cellX, open, f.cellZ);
                            open = open + 1;
                        }
                        // At least one block with open space in front is needed; otherwise the
                        // face is not exposed.
                        ok = open > bottom;
                    }
                    // rows above the open stretch stay hidden
                    int skip = Math.max(0, Math.min(f.rows - 1, (int) Math.round(f.seepTop * 16) - open * 16));
                    f.hides = hides;
                    // Only a change in exposure or mask triggers a re-pick, so chance picks hold
                    // steady between scans.
                    changed |= f.exposed != ok;
                    f.exposed = ok;
                    f.skip = skip;
                    // If the walk stopped early, the side counts as covered when the space in
                    // front at that height is blocked. If it reached the top, it counts as covered
                    // when that space is solid.
                    f.ringAbove = open < topBlock ? !ctx.passable(f.cellX + f.nx, open, f.cellZ + f.nz)
                            : ctx.solid(f.cellX + f.nx, open, f.cellZ + f.nz);
                    // The stain's block must be solid and the space in front of it open.
                    int by = (int) Math.floor(f.stainY - 0.001);
                    f.stainExposed = ctx.solid(f.cellX, by, f.cellZ)
                            && ctx.passable(f.cellX + f.nx, by, f.cellZ + f.nz);
                    f.stainHides = ctx.opaque(f.cellX, by, f.cellZ);
                    f.stainLight = ctx.light(f.cellX + f.nx + 0.5, by + 0.5, f.cellZ + f.nz + 0.5);
                    // a full block is flush
                    VoxelShape stainShape = ctx.shape(BlockPos.asLong(f.cellX, by, f.cellZ));
                    f.stainInset = stainShape == Shapes.block() ? 0
                            : insetOf(stainShape, f, f.stainY - 0.03 - by, f.stainU - (f.xFace ? f.cellZ : f.cellX), 0);
                    // Mask bits are world sides (d % 4); a side counts as open if any of its lines
                    // is exposed.
                    if (ok) mask |= 1 << (d % 4);
                    // Blocks the rows cover, rounded up: 40 rows need 3.
                    int blocks = Math.min(MAX_BLOCKS, (f.rows + 15) / 16);
                    for (int k = 0; k < blocks; k++) {
                        f.light[k] = ctx.light(f.cellX + f.nx + 0.5, topBlock - 1 - k + 0.5, f.cellZ + f.nz + 0.5);
                    }
                    // Fit the stream to the shapes of the blocks it runs down.
                    if (ok) shape(ctx, f);
                }
                // join() still reruns every scan because tracks and skips can change without a
                // re-pick.
                if (mask != lastMask[i] || changed) {
                    lastMask[i] = mask;
                    pick(list, mask, chosen[i]);
                }
                join(list);
            }
        }

        /**
         * Ends each running stream where it meets an earlier running stream on the
         * same face, on a row where its track runs straight.
         */
        private void join(Face[] list) {
            // Each line's join is reset first. A line ends only on a line that comes before it,
            // whose join is already final.
            for (int a = 0; a < list.length; a++) {
                Face f = list[a];
                f.join = f.rows;
                if (!f.rivulet || !f.exposed) continue;
                for (int b = 0; b < a; b++) {
                    Face o = list[b];
                    if (!o.rivulet || !o.exposed || o.cellX != f.cellX
                            || o.cellZ != f.cellZ || o.nx != f.nx || o.nz != f.nz) continue;
                    // Search only down to where either line already ends.
                    int end = Math.min(f.join, o.join);
                    int first = Math.max(f.skip, o.skip);
                    for (int row = first; row < end; row++) {
                        // Join only where the track is steady and within two pixels of the other.
                        boolean settled = row == first || f.track[row - 1] == f.track[row] && f.inset[row - 1] == f.inset[row];
                        if (settled && Math.abs(f.track[row] - o.track[row]) <= 2) {
                            f.join = row;
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Fits the stream to the shapes of the blocks it runs down: per row, the
         * pixel it runs on and the inset of the surface there.
         */
        private void shape(FxContext ctx, Face f) {
            int topPx = (int) Math.round(f.seepTop * 16);
            int lastBlock = Integer.MIN_VALUE, last = -1, firstValid = -1;
            VoxelShape shape = null;
            boolean full = true, any = false;
            int offset = 0; // shift carried down from the last move around a gap
            for (int row = 0; row < f.skip; row++) {
                f.track[row] = f.path[row]; // hidden rows keep the plain path
                f.inset[row] = 0;
            }
            for (int row = f.skip; row < f.rows; row++) {
                // Middle of the pixel row in world y: row 0 under a top at 80 px is (80 - 0.5) /
                // 16 = 4.97, in block 4.
                double cy = (topPx - row - 0.5) / 16;
                int by = (int) Math.floor(cy);
                if (by != lastBlock) {
                    lastBlock = by;
                    shape = ctx.shape(BlockPos.asLong(f.cellX, by, f.cellZ));
                    full = shape == Shapes.block();
                }
                // The offset keeps a stream that moved around a gap on its new line in later rows
                // instead of snapping back. The clamp keeps it off the cell's outer pixels.
                int u = Math.max(f.cellMin + 1, Math.min(f.cellMin + 14, f.path[row] + offset));
                if (full) {
                    last = 0; // a full block is flush
                } else {
                    double sy = cy - by;
                    // -1 over a gap.
                    int in = insetAt(shape, f, sy, u);
                    // Move the stream to the nearest pixel where it fits, searching toward the cell centre first.
                    if (!shape.isEmpty() && !fits(shape, f, sy, u)) {
                        // +1 when the stream is in the cell's low half, so the search tries toward
                        // the centre first.
                        int toward = u - f.cellMin < 8 ? 1 : -1;
                        int found = Integer.MIN_VALUE;
                        // Distances up to 14 reach every other pixel in the cell from any start.
                        for (int d = 1; d < 15 && found == Integer.MIN_VALUE; d++) {
                            if (fits(shape, f, sy, u + toward * d)) found = u + toward * d;
                            else if (fits(shape, f, sy, u - toward * d)) found = u - toward * d;
                        }
                        // Nothing fits and the stream is over a gap: move onto any part of the shape.
                        if (found == Integer.MIN_VALUE && in < 0) {
                            for (int d = 1; d < 16 && found == Integer.MIN_VALUE; d++) {
                                if (insetAt(shape, f, sy, u + toward * d) >= 0) found = u + toward * d;
                                else if (insetAt(shape, f, sy, u - toward * d) >= 0) found = u - toward * d;
                            }
                        }
                        if (found != Integer.MIN_VALUE) {
                            u = found;
                            offset = u - f.path[row];
                            in = insetAt(shape, f, sy, u);
                        }
                    }
                    // Over a gap, keep the last inset.
                    last = in >= 0 ? in : last;
                }
                f.track[row] = u;
                // First row that found a surface.
                if (last >= 0 && firstValid < 0) firstValid = row;
                f.inset[row] = (byte) last;
                // A face counts as shaped if any visible row is inset or shifted.
                any |= last > 0 || u != f.path[row];
            }
            // Rows before the first surface hit take its inset and shift.
            int lead = firstValid < 0 ? 0 : f.inset[firstValid];
            int leadShift = firstValid < 0 ? 0 : f.track[firstValid] - f.path[firstValid];
            // With no surface found at all, every visible row gets inset 0 and the unshifted path.
            for (int row = f.skip; row < f.rows && (firstValid < 0 || row < firstValid); row++) {
                f.inset[row] = (byte) lead;
                f.track[row] = Math.max(f.cellMin + 1, Math.min(f.cellMin + 14, f.path[row] + leadShift));
            }
            f.shaped = any;
        }

        private void pick(Face[] list, int mask, int chosen) {
            // An explicit mask skips chance and the at-least-one rule; lines still have to be
            // exposed.
            if (chosen >= 0) {
                for (int d = 0; d < list.length; d++) {
                    list[d].rivulet = list[d].active && list[d].exposed && (chosen & 1 << (d % 4)) != 0;
                }
            } else {
                for (int d = 0; d < 4; d++) {
                    // Uses the roll of the side's first line, which all its lines share.
                    boolean on = (mask & (1 << d)) != 0 && list[d].pickRoll < SeepLayer.this.chance;
                    for (int s = d; s < list.length; s += 4) list[s].rivulet = on && list[s].active;
                }
                boolean any = false;
                for (Face f : list) any |= f.rivulet;
                if (!any && mask != 0) {
                    // The fallback starts at a hashed layout side and maps through toWorld, so the
                    // same layout side wins under any rotation. The first open side then gets
                    // every active line.
                    int first = (int) (FxNoise.hash(11, list[0].column.seed) * 4);
                    for (int n = 0; n < 4; n++) {
                        int d = toWorld[(first + n) % 4];
                        if ((mask & (1 << d)) != 0) {
                            // every line of the first open side
                            for (int s = d; s < list.length; s += 4) list[s].rivulet = list[s].active;
                            break;
                        }
                    }
                }
            }
            // A paired line stays dry while its twin runs.
            for (Face f : list) {
                // Only while the twin itself is both running and exposed.
                if (f.twin != null && f.rivulet && f.twin.rivulet && f.twin.exposed) f.rivulet = false;
            }
            // Dry first lines get a stain.
            for (int d = 0; d < list.length; d++) {
                // Stains go only on a side's first line, only when it is dry, and only if 'stains'
                // is on.
                list[d].stain = SeepLayer.this.stains && list[d].lead && list[d].active && !list[d].rivulet;
            }
        }

        @Override
        public void update(FxContext ctx) {
            double ws = ctx.intensity.now();
            // At intensity 0 the flow moves 1.6 rows per unit of dt, and at 1 it moves 10.6. This
            // is scaled by speed and each face's 0.8-1.2 flowSpeed.
            double base = (1.6 + 9.0 * ws) * SeepLayer.this.speed * ctx.dt;
            for (Face[] list : this.faces) {
                if (list == null) continue;
                for (Face f : list) f.crawl += base * f.flowSpeed;
            }
        }

        private int color(int index, double a) {
            return SeepLayer.this.color(this.tint, index, a);
        }

        @Override
        public void render(FxContext ctx) {
            tint = FxColor.pick(portColor, baseTint, ctx);
            VertexConsumer vc = null;
            double ws = ctx.intensity.now();
            for (int i = 0; i < this.columns.length; i++) {
                Face[] list = this.faces[i];
                if (list == null) continue;
                // Every face of a column shares the same spans value, so the first one stands for
                // all.
                if (!this.columns[i].blockAbove && !list[0].spans) continue; // nothing to hang from
                if (vc == null) {
                    // The render type is built once; the buffer is fetched only when a column
                    // draws.
                    if (this.renderType == null) {
                        this.renderType = RenderType.entityTranslucent(TEXTURE);
                    }
                    vc = ctx.buffers.getBuffer(this.renderType);
                }
                for (Face f : list) {
                    // Behind means the camera is on the block's side of the plane: an east face at
                    // x = 5 with the camera at x = 4.2 gives (4.2 - 5) * 1 <= 0.
                    boolean behind = ((f.xFace ? ctx.cameraX : ctx.cameraZ) - f.plane) * f.sign <= 0;
                    if (f.rivulet && f.exposed) {
                        // seen from behind, only drawn when the blocks don't hide it
                        boolean facing = !behind || !f.hides;
                        // At LOD 0 the cap and the trail underneath draw even from behind; only
                        // the walls need facing. At LOD 1 a stream seen from behind is skipped
                        // entirely.
                        if (ctx.lod == 0) rivulet(vc, ctx, f, ws, facing);
                        else if (facing) simpleRivulet(vc, ctx, f, ws);
                    } else if ((!behind || !f.stainHides) && f.stain && f.stainExposed && ctx.lod < 2) {
                        stain(vc, ctx, f, ws);
                    }
                }
                if (SeepLayer.this.dripPatch && ctx.lod < 2) patch(vc, ctx, this.columns[i], ws);
            }
        }

        /**
         * Full-detail stream: the strokes on the wall, the cap under a covered top,
         * and the trail under the source to the drip point with a drop hanging at
         * the face edge.
         */
        private void rivulet(VertexConsumer vc, FxContext ctx, Face r, double ws, boolean facing) {
            if (r.join <= r.skip) return; // joined before its first visible row
            long seed = r.seed;
            int[] col = r.track;
            int rows = r.rows;
            // 215-250 at full fade and alpha 1.
            double a = (215 + 35 * ws) * ctx.fade * SeepLayer.this.alpha;
            // The phase term staggers bead timing between faces.
            int moved = (int) Math.floor(r.crawl + r.phase * 37);
            // Beads come every 9 rows above intensity 0.5 and every 26 below.
            int period = ws > 0.5 ? 9 : 26, topPx = (int) Math.round(r.seepTop * 16);
            // light under the source
            int underLight = r.column.lightAt(r.column.top - 0.5);
            // light at the top visible row
            int light0 = r.light[Math.min(r.light.length - 1, r.skip / 16)];

            // Top band half-width, 2-4 pixels.
            int lw = 2 + (int) (FxNoise.hash(1, seed) * 3);
            if (facing) walls(vc, ctx, r, ws, a, moved, period, topPx, lw, light0);
            // cap where the open side is covered above the stream's top
            if (r.ringAbove) ringJoint(vc, ctx, r, col[r.skip], lw, seed, a, light0);
            if (r.join < rows) return; // a joined stream leaves the trail to the other one
            int edgeU = col[rows - 1]; // where the stream leaves the face
            int inward = -r.sign, dripU = (int) Math.floor((r.xFace ? r.column.z : r.column.x) * 16);
            // face plane at the bottom row, in pixels
            int planePx = (int) Math.round(r.plane * 16) - r.sign * r.inset[rows - 1];
            // The first pixel under the source next to the face: planePx - 1 on a positive face,
            // planePx itself on a negative one.
            int startAcross = planePx + (inward < 0 ? -1 : 0);
            int dripAcross = (int) Math.floor((r.xFace ? r.column.x : r.column.z) * 16);
            // An inset surface can put the start past the drip point, so head toward it from
            // either side.
            if (r.inset[rows - 1] > 0 && dripAcross != startAcross) inward = Integer.signum(dripAcross - startAcross);
            int acrossDist = Math.abs(dripAcross - startAcross), uDist = dripU - edgeU;
            // E.g. 3 pixels across and 5 along give 5 steps; each moves 1 along and round(3k / 5)
            // across.
            int steps = Math.max(1, Math.max(acrossDist, Math.abs(uDist)));
            // step pixel by pixel toward the drip point
            int under = steps + 1, lastAcross = Integer.MIN_VALUE, lastU = Integer.MIN_VALUE;
            for (int k = 0; k < under; k++) {
                int u = edgeU + (int) Math.round((double) uDist * k / steps);
                int across = startAcross + inward * (int) Math.round((double) acrossDist * k / steps);
                // Rounding can repeat a pixel; duplicates are skipped so alpha doesn't stack.
                if (across == lastAcross && u == lastU) continue;
                lastAcross = across;
                lastU = u;
                // The bead phase continues from the wall's last row, so beads carry on under the
                // source.
                int ph = Math.floorMod(rows + k - moved, period);
                int idx = ph < 3 ? 4 : (ws > 0.5 ? 3 : 2);
                under(vc, ctx, r.xFace, r.column.top, across, u, color(idx, a), underLight);
                if (ph < 3) under(vc, ctx, r.xFace, r.column.top, across, u + 1, color(2, a), underLight);
            }
            // a drop hangs at the face edge while a bead passes
            int phEdge = Math.floorMod(rows - 1 - moved, period);
            if (phEdge < 3) {
                double edgePlane = r.plane - r.sign * r.inset[rows - 1] / 16.0;
                double ex = r.xFace ? edgePlane - r.sign * 0.5 / 16 : (edgeU + 0.5) / 16;
                double ez = r.xFace ? (edgeU + 0.5) / 16 : edgePlane - r.sign * 0.5 / 16;
                // The half-height grows 0.5, 0.75 and 1 pixel over the three bead phases.
                double hh = 0.5 / 16 * (1 + phEdge * 0.5);
                FxMesh.box(vc, ctx.pose, ex, r.column.top - hh, ez, 0.5 / 16, hh,
                        color(3, a), glow ? LightTexture.FULL_BRIGHT : underLight);
            }
        }

        private void walls(VertexConsumer vc, FxContext ctx, Face r, double ws, double a,
                           int moved, int period, int topPx, int lw, int light0) {
            long seed = r.seed;
            int[] col = r.track;
            int rows = r.rows, s = r.skip, top = topPx - s;
            // how heavily this stream runs
            double heft = 0.55 + 0.9 * FxNoise.hash(5, seed);

            // wet band at the top of the stream, then a short side trickle
            for (int k = -lw; k <= lw; k++) {
                // A quarter of the outer band pixels are dropped for a ragged edge; the middle
                // three always draw, two rows tall.
                if (FxNoise.hash(k + 50, seed) < 0.25 && Math.abs(k) > 1) continue;
                int u = inCell(r, col[s] + k);
                if (Math.abs(k) <= 1 && rows > s + 1 && r.inset[s + 1] != r.inset[s]) {
                    // the surface steps right below the top: draw each row on its own inset
                    px(vc, ctx, r, u, top, 1, 1, color(1, a), light0, r.inset[s]);
                    px(vc, ctx, r, u, top - 1, 1, 1, color(1, a), light0, r.inset[s + 1]);
                } else {
                    px(vc, ctx, r, u, top, 1, Math.abs(k) <= 1 ? 2 : 1,
                            color(1, a), light0, r.inset[s]);
                }
            }
            // The trickle runs 2-5 pixels down from one end of the band.
            int side = FxNoise.hash(2, seed) < 0.5 ? -lw : lw, sideLen = 2 + (int) (FxNoise.hash(3, seed) * 4);
            for (int k = 0; k < sideLen; k++) {
                boolean last = k == sideLen - 1;
                px(vc, ctx, r, inCell(r, col[s] + side), top - 1 - k, 1, 1,
                        color(last ? 1 : 2, a * (last ? 0.7 : 1)), light0, r.inset[Math.min(s + k + 1, rows - 1)]);
            }

            // Run-length batching: the core column, the wide column at x + 1 and the edge column
            // at x - 1 each grow one quad while colour, light and inset stay the same. A change or
            // a track move flushes them, giving about one quad per run instead of one per row.
            int runX = Integer.MIN_VALUE, coreTop = 0, coreLen = 0, coreCol = 0, coreLight = 0; int coreIn = 0, wideIn = 0;
            int wideTop = 0, wideLen = 0, wideCol = 0, wideLight = 0;
            int edgeTop = 0, edgeLen = 0, edgeCol = 0, edgeLight = 0; int edgeIn = 0;
            for (int row = s; row < r.join; row++) {
                int y = topPx - row, l = r.light[Math.min(r.light.length - 1, row / 16)], x = col[row], in = r.inset[row];
                int ph = Math.floorMod(row - moved, period);
                boolean bead = ph < 3;
                // Always on for heavy streams above intensity 0.5; otherwise a hashed chance per
                // row.
                boolean wide = (ws > 0.5 && heft > 0.8) || FxNoise.hash(row + 200, seed) < (0.2 + 0.6 * ws) * heft;
                boolean wider = (ws > 0.4 && FxNoise.hash(row + 400, seed) < 0.45 * ws * heft);
                int core = ws > 0.6 ? 4 : ws > 0.3 ? 3 : 2;
                // Every 5th row, moving twice as fast as the beads, gets the brighter stop 5 above
                // intensity 0.3.
                if (ws > 0.3 && Math.floorMod(row - moved * 2, 5) == 0) core = 5;

                int cc = bead ? color(ph == 0 ? 4 : 3, a) : color(core, a);
                // The flush draws at runX, the column the runs were built on.
                if (x != runX) {
                    if (coreLen > 0) px(vc, ctx, r, runX, coreTop, 1, coreLen, coreCol, coreLight, coreIn);
                    if (wideLen > 0) px(vc, ctx, r, runX + 1, wideTop, 1, wideLen, wideCol, wideLight, wideIn);
                    if (edgeLen > 0) px(vc, ctx, r, runX - 1, edgeTop, 1, edgeLen, edgeCol, edgeLight, edgeIn);
                    coreLen = wideLen = edgeLen = 0;
                    runX = x;
                }

                // edge, left of the core
                if (bead || wider) {
                    int edge = bead ? color(1, a) : color(1, a * 0.9);
                    if (edgeLen > 0 && (edge != edgeCol || l != edgeLight || in != edgeIn)) {
                        px(vc, ctx, r, x - 1, edgeTop, 1, edgeLen, edgeCol, edgeLight, edgeIn);
                        edgeLen = 0;
                    }
                    if (edgeLen == 0) {
                        edgeTop = y;
                        edgeCol = edge;
                        edgeLight = l;
                        edgeIn = in;
                    }
                    edgeLen++;
                } else if (edgeLen > 0) {
                    px(vc, ctx, r, x - 1, edgeTop, 1, edgeLen, edgeCol, edgeLight, edgeIn);
                    edgeLen = 0;
                }

                // core
                if (cc != coreCol || l != coreLight || in != coreIn) {
                    if (coreLen > 0) px(vc, ctx, r, x, coreTop, 1, coreLen, coreCol, coreLight, coreIn);
                    coreLen = 0;
                }
                if (coreLen == 0) {
                    coreTop = y;
                    coreCol = cc;
                    coreLight = l;
                    coreIn = in;
                }
                coreLen++;

                // wide side, right of the core
                if (bead || wide) {
                    int sc = bead ? color(2, a) : color(ws > 0.5 ? 2 : 1, a * 0.95);
                    if (wideLen > 0 && (sc != wideCol || l != wideLight || in != wideIn)) {
                        px(vc, ctx, r, x + 1, wideTop, 1, wideLen, wideCol, wideLight, wideIn);
                        wideLen = 0;
                    }
                    if (wideLen == 0) {
                        wideTop = y;
                        wideCol = sc;
                        wideLight = l;
                        wideIn = in;
                    }
                    wideLen++;
                } else if (wideLen > 0) {
                    px(vc, ctx, r, x + 1, wideTop, 1, wideLen, wideCol, wideLight, wideIn);
                    wideLen = 0;
                }

                // Bridge sideways moves and inset steps between rows.
                if (row > s && Math.abs(col[row - 1] - x) > 1) {
                    flowSlide(vc, ctx, r, col[row - 1], x, y, r.inset[row - 1], row, moved, period, ws, a, l);
                } else if (row > s && col[row - 1] != x) {
                    // a one-pixel move: fill the corner
                    px(vc, ctx, r, Math.min(x, col[row - 1]), y + 1, 1, 1, color(2, a), l,
                            r.inset[row - 1]);
                }
                if (row > s && r.inset[row - 1] != in) {
                    flowStep(vc, ctx, r, x, y, r.inset[row - 1], in, row, moved, period, ws, a, l);
                }
            }
            // Flush the runs still open after the last row.
            if (coreLen > 0) px(vc, ctx, r, runX, coreTop, 1, coreLen, coreCol, coreLight, coreIn);
            if (wideLen > 0) px(vc, ctx, r, runX + 1, wideTop, 1, wideLen, wideCol, wideLight, wideIn);
            if (edgeLen > 0) px(vc, ctx, r, runX - 1, edgeTop, 1, edgeLen, edgeCol, edgeLight, edgeIn);
        }

        /**
         * Low-detail stream: one flat band, split where the inset or the shift
         * from the plain path changes.
         */
        private void simpleRivulet(VertexConsumer vc, FxContext ctx, Face r, double ws) {
            double a = (215 + 35 * ws) * ctx.fade * SeepLayer.this.alpha;
            int topPx = (int) Math.round(r.seepTop * 16);
            int w = ws > 0.5 ? 3 : 2;
            int col = color(ws > 0.5 ? 3 : 2, a);
            // Unshaped: one band for the whole visible length.
            if (!r.shaped) {
                // A band w wide (2 or 3) starting one pixel left of the path.
                px(vc, ctx, r, r.path[r.skip] - 1, topPx - r.skip, w, r.join - r.skip, col,
                        r.light[Math.min(r.light.length - 1, r.skip / 16)]);
                return;
            }
            int start = r.skip;
            for (int row = start + 1; row <= r.join; row++) {
                // Reaching join flushes the last segment.
                if (row == r.join || r.inset[row] != r.inset[start] || shift(r, row) != shift(r, start)) {
                    // Each segment sits at the first visible row's path plus that segment's shift.
                    int u = r.path[r.skip] + shift(r, start);
                    px(vc, ctx, r, u - 1, topPx - start, w, row - start, col,
                            r.light[Math.min(r.light.length - 1, start / 16)], r.inset[start]);
                    if (row < r.join) {
                        int light = r.light[Math.min(r.light.length - 1, row / 16)];
                        int next = r.path[r.skip] + shift(r, row);
                        if (next != u) slide(vc, ctx, r, Math.min(u, next) - 1,
                                Math.max(u, next) + w - 2, topPx - row, r.inset[start], col, light);
                        if (r.inset[row] != r.inset[start]) {
                            step(vc, ctx, r, next - 1, topPx - row, r.inset[start], r.inset[row], col, light);
                        }
                    }
                    start = row;
                }
            }
        }

        /** How far the track sits from the plain path at a row. */
        private static int shift(Face r, int row) {
            return r.track[row] - r.path[row];
        }

        /** A flat pixel row bridging a sideways move, just under the row. */
        private void slide(VertexConsumer vc, FxContext ctx, Face f, int fromU, int toU, int yPx, int inset, int col, int light) {
            // Spans one pixel from the surface at this inset further into the block.
            double a = f.plane - f.sign * inset / 16.0;
            double b = f.plane - f.sign * (inset + 1) / 16.0;
            double n0 = Math.min(a, b), n1 = Math.max(a, b), y = yPx / 16.0 - OFF;
            double u0 = Math.min(fromU, toU) / 16.0, u1 = (Math.max(fromU, toU) + 1) / 16.0;
            if (f.xFace) flat(vc, ctx, n0, n1, y, u0, u1, col, light, -1);
            else flat(vc, ctx, u0, u1, y, n0, n1, col, light, -1);
        }

        /** Animated slide: one flat pixel per step along the move, with beads passing along it. */
        private void flowSlide(VertexConsumer vc, FxContext ctx, Face f, int fromU, int toU, int yPx, int inset, int row, int moved, int period, double ws, double a, int light) {
            // One pixel past each end: a move from 3 to 6 covers pixels 2 to 7.
            int dir = Integer.signum(toU - fromU), len = Math.abs(toU - fromU) + 2;
            for (int k = 0; k <= len; k++) {
                int u = fromU + dir * (k - 1);
                int ph = Math.floorMod(row + k - moved, period);
                boolean bead = ph < 3;
                int core = ws > 0.6 ? 4 : ws > 0.3 ? 3 : 2;
                int col = bead ? color(ph == 0 ? 4 : 3, a) : color(k == 0 || k == len ? 1 : core, a);
                flatPx(vc, ctx, f, u, inset, yPx, false, col, light);
                if (bead || FxNoise.hash(k + row * 31 + 600, f.seed) < 0.3 + 0.5 * ws) {
                    flatPx(vc, ctx, f, u, inset + 1, yPx, false, color(bead ? 2 : 1, a * 0.9), light);
                }
            }
        }

        /** Animated flat pixels bridging an inset step between rows, on top of or under the step. */
        private void flowStep(VertexConsumer vc, FxContext ctx, Face f, int uPx, int yPx, int from, int to, int row, int moved, int period, double ws, double a, int light) {
            // Stepping outward (smaller inset) puts the pixels on top of the step; stepping inward
            // puts them under it.
            boolean onTop = to < from;
            int len = Math.abs(to - from);
            int core = ws > 0.6 ? 4 : ws > 0.3 ? 3 : 2;
            for (int k = 0; k < len; k++) {
                // One pixel for each pixel of depth between the two insets.
                int d = onTop ? from - 1 - k : from + k;
                int ph = Math.floorMod(row + k - moved, period);
                boolean bead = ph < 3;
                flatPx(vc, ctx, f, uPx, d, yPx, onTop, bead ? color(ph == 0 ? 4 : 3, a) : color(core, a), light);
                if (bead || FxNoise.hash(k + row * 17 + 700, f.seed) < 0.2 + 0.6 * ws) {
                    flatPx(vc, ctx, f, uPx + 1, d, yPx, onTop, color(2, a * 0.95), light);
                }
                if (bead || FxNoise.hash(k + row * 17 + 800, f.seed) < 0.45 * ws) {
                    flatPx(vc, ctx, f, uPx - 1, d, yPx, onTop, color(1, a * 0.9), light);
                }
            }
        }

        /** One flat pixel {@code d} pixels inside the face plane, on top of or under the row. */
        private void flatPx(VertexConsumer vc, FxContext ctx, Face f, int u, int d, int yPx, boolean onTop, int col, int light) {
            double n0 = f.plane - f.sign * d / 16.0, n1 = f.plane - f.sign * (d + 1) / 16.0;
            double y = yPx / 16.0 + (onTop ? OFF : -OFF);
            double u0 = u / 16.0, u1 = (u + 1) / 16.0;
            if (f.xFace) flat(vc, ctx, Math.min(n0, n1), Math.max(n0, n1), y, u0, u1, col, light, onTop ? 1 : -1);
            else flat(vc, ctx, u0, u1, y, Math.min(n0, n1), Math.max(n0, n1), col, light, onTop ? 1 : -1);
        }

        /** A 2-pixel-wide flat strip bridging an inset step, on top of or under it. */
        private void step(VertexConsumer vc, FxContext ctx, Face f, int uPx, int yPx, int from, int to, int col, int light) {
            double a = f.plane - f.sign * from / 16.0, b = f.plane - f.sign * to / 16.0;
            double n0 = Math.min(a, b), n1 = Math.max(a, b);
            boolean onTop = to < from;
            double y = yPx / 16.0 + (onTop ? OFF : -OFF);
            double u0 = uPx / 16.0, u1 = (uPx + 2) / 16.0;
            if (f.xFace) flat(vc, ctx, n0, n1, y, u0, u1, col, light, onTop ? 1 : -1);
            else flat(vc, ctx, u0, u1, y, n0, n1, col, light, onTop ? 1 : -1);
        }

        /** Clamps a u pixel into the face's cell. */
        private static int inCell(Face f, int u) {
            return Math.max(f.cellMin, Math.min(f.cellMin + 15, u));
        }

        /**
         * Flat pixels under the cover above the stream's top, stepping out from the
         * face: two deep near the stream, ragged towards the sides.
         */
        private void ringJoint(VertexConsumer vc, FxContext ctx, Face r, int colPx, int lw, long seed, double a, int light) {
            int planePx = (int) Math.round(r.plane * 16) - r.sign * r.inset[r.skip];
            double y = (Math.round(r.seepTop * 16) - r.skip) / 16.0 - OFF;
            for (int k = -lw; k <= lw; k++) {
                // Two deep within a pixel of the stream, 0-1 deep beyond it.
                int depth = Math.abs(k) <= 1 ? 2 : (FxNoise.hash(k + 80, seed) < 0.5 ? 1 : 0);
                for (int d = 0; d < depth; d++) {
                    // Always steps outward from the surface: a positive face adds d, a negative
                    // one uses -d - 1, so both start at the first pixel in front.
                    int out = planePx + (r.sign > 0 ? d : -d - 1);
                    int u = inCell(r, colPx + k);
                    int col = color(d == 0 ? 1 : 0, a);
                    if (r.xFace) flat(vc, ctx, out / 16.0, (out + 1) / 16.0, y, u / 16.0, (u + 1) / 16.0, col, light, -1);
                    else flat(vc, ctx, u / 16.0, (u + 1) / 16.0, y, out / 16.0, (out + 1) / 16.0, col, light, -1);
                }
            }
        }

        /** A wall stain: a short band of pixels on a block seam and one trail below its middle. */
        private void stain(VertexConsumer vc, FxContext ctx, Face st, double ws) {
            // Separate from the face seed so stain shapes don't follow the stream's hashes.
            long seed = (long) (st.stainPhase * 1E9) + 7;
            int by = (int) Math.floor(st.stainY - 0.001);
            int l = st.stainLight;
            double a = (200 + 30 * ws) * ctx.fade * SeepLayer.this.alpha;
            // len is 2-4 since stainLen is 0.2-0.55.
            int y = (int) Math.round(st.stainY * 16), u0 = (int) Math.floor(st.stainU * 16), cellMin = (st.xFace ? st.cellZ : st.cellX) * 16, len = 2 + (int) (st.stainLen * 4);
            // Keeps the band 4 pixels from the cell's low edge and ending by pixel 12.
            u0 = Math.max(cellMin + 4, Math.min(cellMin + 12 - len, u0));
            for (int k = 0; k < len; k++) { // band of 2-4 pixels, fainter at the ends
                px(vc, ctx, st, u0 + k, y, 1, 1, color(1, a * (k == 0 || k == len - 1 ? 0.75 : 1)), l,
                        st.stainInset);
            }
            // one short trail from the middle of the band
            int dripU = u0 + len / 2;
            // Trail length 2-5 pixels.
            int dl = 2 + (int) (FxNoise.hash(10, seed) * 4);
            for (int k = 1; k <= dl; k++) {
                px(vc, ctx, st, dripU, y - k, 1, 1, color(k == dl ? 1 : 2, a * (k == dl ? 0.75 : 1)), l,
                        st.stainInset);
            }
        }

        /** The static patch under a drip point: a cross of pixels with a few extra around it. */
        private void patch(VertexConsumer vc, FxContext ctx, FxColumn c, double ws) {
            double a = (220 + 30 * ws) * ctx.fade * SeepLayer.this.alpha;
            int light = c.lightAt(c.top - 0.5);
            int x = (int) Math.floor(c.x * 16), z = (int) Math.floor(c.z * 16);
            long seed = c.seed;
            underPixel(vc, ctx, c.top, x, z, color(3, a), light); // centre
            underPixel(vc, ctx, c.top, x - 1, z, color(1, a), light);
            underPixel(vc, ctx, c.top, x + 1, z, color(2, a), light);
            underPixel(vc, ctx, c.top, x, z - 1, color(2, a), light);
            underPixel(vc, ctx, c.top, x, z + 1, color(1, a), light);
            // The diagonals are hashed per column, so the patch looks the same every frame.
            if (FxNoise.hash(1, seed) < 0.6)
                underPixel(vc, ctx, c.top, x + 1, z + 1, color(1, a * 0.8), light);
            if (FxNoise.hash(2, seed) < 0.5)
                underPixel(vc, ctx, c.top, x - 1, z - 1, color(1, a * 0.8), light);
            if (ws > 0.4) {
                underPixel(vc, ctx, c.top, x + 2, z, color(1, a * 0.8), light);
                underPixel(vc, ctx, c.top, x, z - 2, color(1, a * 0.8), light);
            }
        }

        /** Pixels on a face plane: {@code uPx} along it, {@code yPx} top edge, {@code wPx x hPx} big, just off the plane. */
        private void px(VertexConsumer vc, FxContext ctx, Face f, int uPx, int yPx, int wPx, int hPx, int col, int light) {
            px(vc, ctx, f, uPx, yPx, wPx, hPx, col, light, 0);
        }

        /**
         * @param inset how many pixels the plane sits inside the face, 0 flush
         */
        private void px(VertexConsumer vc, FxContext ctx, Face f, int uPx, int yPx, int wPx, int hPx, int col, int light, int inset) {
            if (glow) light = LightTexture.FULL_BRIGHT;
            double u0 = uPx / 16.0, u1 = (uPx + wPx) / 16.0;
            double y1 = yPx / 16.0, y0 = (yPx - hPx) / 16.0;
            // Steps in by the inset, then out by OFF along the face normal.
            double p = f.plane - f.sign * inset / 16.0 + f.sign * OFF;
            if (f.xFace) {
                FxMesh.quad(vc, ctx.pose, p, y1, u0, 0, 0, p, y1, u1, 1, 0, p, y0, u1, 1, 1, p, y0, u0, 0, 1, col, light, f.sign, 0, 0);
            } else {
                FxMesh.quad(vc, ctx.pose, u0, y1, p, 0, 0, u1, y1, p, 1, 0, u1, y0, p, 1, 1, u0, y0, p, 0, 1, col, light, 0, 0, f.sign);
            }
        }

        /** One pixel under the source: {@code across} steps out from the plane, {@code u} along it. */
        private void under(VertexConsumer vc, FxContext ctx, boolean xFace, double bottom, int across, int u, int col, int light) {
            if (xFace) underPixel(vc, ctx, bottom, across, u, col, light);
            else underPixel(vc, ctx, bottom, u, across, col, light);
        }

        /** One pixel on the source's underside, coordinates in sixteenths. */
        private void underPixel(VertexConsumer vc, FxContext ctx, double bottom, int xPx, int zPx, int col, int light) {
            // Just below the source's underside, facing down.
            flat(vc, ctx, xPx / 16.0, (xPx + 1) / 16.0, bottom - OFF, zPx / 16.0, (zPx + 1) / 16.0, col, light, -1);
        }

        /** Horizontal quad: {@code ny} +1 facing up, -1 facing down. */
        private void flat(VertexConsumer vc, FxContext ctx, double x0, double x1, double y, double z0, double z1, int col, int light, int ny) {
            if (glow) light = LightTexture.FULL_BRIGHT;
            FxMesh.quad(vc, ctx.pose, x0, y, z0, 0, 0, x1, y, z0, 1, 0, x1, y, z1, 1, 1, x0, y, z1, 0, 1, col, light, 0, ny, 0);
        }
    }
}
