package io.sylalio.mods.mm.client.fx;

import io.sylalio.mods.mm.structure.attachment.visuals.EffectVisual;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * Per-effect state shared by its layers. Point anchors become {@link FxColumn}s here, cached by
 * anchor name, and height or point anchors of an endpoint give those columns their fall.
 */
public final class FxShared {
    /** Cap on the fall a bottom anchor can give a column. */
    private static final double MAX_FALL = 64;

    public final RandomSource random;
    private final long seed;
    private final EffectVisual.Resolved anchors;
    private final Map<String, FxColumn[]> columns = new HashMap<>();

    /** Drop state, created on first use by a layer drawing drops. One per effect. */
    @Nullable public DropsLayer.Drops drops;
    /** Layer-created surface ripple state, created on first use. One per effect, like drops. */
    @Nullable public RippleLayer.Ripples ripples;

    /** Port fluid color, tint and sprites; null sprites mean no port fluid yet. */
    public int portColor = 0xFFFFFFFF;
    public int portTint = 0xFFFFFF;
    @Nullable public FxFluidSprite portStill;
    @Nullable public FxFluidSprite portFlowing;

    /** The effect's placement rotation. */
    public final Rotation rotation;

    /**
     * The random is seeded from the effect seed, so two effects built with the same seed roll the
     * same sequence.
     */
    FxShared(EffectVisual.Resolved anchors, long seed, Rotation rotation) {
        this.anchors = anchors;
        this.rotation = rotation;
        this.seed = seed;
        this.random = RandomSource.create(seed);
    }

    /** X of an XZ vector turned by the placement rotation. */
    public double rotateX(double x, double z) {
        // Quarter turns about the Y axis: CLOCKWISE_90 takes (x, z) = (1, 0) to (0, 1), and
        // CLOCKWISE_180 negates both.
        return switch (rotation) {
            case NONE -> x;
            case CLOCKWISE_90 -> -z;
            case CLOCKWISE_180 -> -x;
            case COUNTERCLOCKWISE_90 -> z;
        };
    }

    /** Z of an XZ vector turned by the placement rotation. */
    public double rotateZ(double x, double z) {
        return switch (rotation) {
            case NONE -> z;
            case CLOCKWISE_90 -> x;
            case CLOCKWISE_180 -> -z;
            case COUNTERCLOCKWISE_90 -> -x;
        };
    }

    /** A height anchor by name, or null when the model doesn't carry it. */
    @Nullable
    public Double height(String name) {
        // The 0 fallback is never used, because the lookup happens only after hasHeight confirms
        // the anchor exists.
        return anchors.hasHeight(name) ? anchors.height(name, 0) : null;
    }

    /** Effect seed. */
    public long seed() {
        return seed;
    }

    /** Raw point anchors by name, or null when the model doesn't carry them. */
    @Nullable
    public double[] points(String name) {
        return anchors.points(name);
    }

    /** Area anchors by name, or null. */
    @Nullable
    public long[] area(String name) {
        return anchors.area(name);
    }

    /**
     * The point anchors of {@code at} as columns, with the endpoints of {@code to} applied as falls;
     * or null when {@code at} carries no points (missing anchors warn once). Columns and their
     * falls persist on the effect.
     */
    @Nullable
    public FxColumn[] columns(String at, @Nullable String to) {
        FxColumn[] result = columns.get(at);

        if (result == null) {
            double[] points = anchors.points(at);

            if (points == null) {
                FxLog.warnOnce("Effect: no point anchor named '{}'", at);
                return null;
            }

            // Points are flat x, y, z triples, and a trailing partial triple is dropped: 7 doubles
            // give 2 columns.
            result = new FxColumn[points.length / 3];

            for (int i = 0; i < result.length; i++) {
                result[i] = new FxColumn(i, points[i * 3], points[i * 3 + 1], points[i * 3 + 2], seed);
            }

            columns.put(at, result);
        }

        // This runs on every call, even when the columns come from the cache, so a column without
        // a landing can still get a fall from a later 'to'.
        if (to != null) {
            double[] ends = anchors.points(to);
            boolean height = anchors.hasHeight(to);

            if (!height && ends == null) {
                FxLog.warnOnce("Effect: no height or point anchor named '{}'", to);
            }

            for (FxColumn column : result) {
                if (column.hasLanding()) continue;

                // a height anchor gives the bottom directly; point endpoints pair up with columns
                // by index, extra columns using the last endpoint
                double bottom;
                if (height) {
                    bottom = anchors.height(to, column.top);
                } else if (ends != null && ends.length >= 3) {
                    // With 2 endpoints (6 doubles), column 4 uses j = min(4, 1) = 1, so its bottom
                    // is ends[4]. Only the endpoint's Y is used.
                    int j = Math.min(column.index, ends.length / 3 - 1);
                    bottom = ends[j * 3 + 1];
                } else {
                    continue;
                }

                // Top 70 and bottom 2 give a fall capped at 64. A bottom at or within 0.05 of the
                // top, or above it, leaves the fall unchanged.
                double fall = Math.min(MAX_FALL, column.top - bottom);
                if (fall > 0.05) {
                    column.fall = fall;
                }
            }
        }

        return result;
    }

    /** Re-rolls each column's random state and clears the drop and ripple sets. */
    void reset(boolean working, double time) {
        for (FxColumn[] list : columns.values()) {
            for (FxColumn c : list) {
                // bead is in [0, 0.8) and beadThreshold in [0.85, 1.15). All columns draw from the
                // one shared random, so the values depend on the map's iteration order.
                c.bead = random.nextDouble() * 0.8;
                c.beadThreshold = 0.85 + 0.30 * random.nextDouble();
                // The pool starts nearly full while working (0.72) and nearly empty while idle
                // (0.06).
                c.pool = working ? 0.72 : 0.06;
                c.nextBreak = time + random.nextDouble();
                c.nextRipple = time;
            }
        }

        if (drops != null) drops.clear();
        if (ripples != null) ripples.clear();
    }

    /** Samples light for each column: its top block and, for falls, each block down to the landing. */
    void refreshLight(FxContext ctx) {
        for (FxColumn[] list : columns.values()) {
            for (FxColumn c : list) {
                // The epsilon makes a top lying exactly on a block plane sample the block below
                // it: top 65.0 gives 64.
                c.lightTop = (int) java.lang.Math.floor(c.top - 1e-6);
                // A fall of 2.3 samples ceil(2.3) + 1 = 4 blocks, never more than the light array
                // holds. A column without a landing samples only its top block.
                c.lightCount = c.hasLanding() ? Math.min(c.light.length, (int) java.lang.Math.ceil(c.fall) + 1) : 1;

                for (int b = 0; b < c.lightCount; b++) {
                    // Adding 0.5 samples the middle of each block.
                    c.light[b] = ctx.light(c.x, c.lightTop - b + 0.5, c.z);
                }
            }
        }
    }

    /** Samples every column's surroundings once, so layers share the same facts. */
    void scan(FxContext ctx) {
        for (FxColumn[] list : columns.values()) {
            for (FxColumn c : list) {
                int bx = (int) java.lang.Math.floor(c.x);
                int bz = (int) java.lang.Math.floor(c.z);
                // the block the top point sits in, and the one touching it from overhead
                // (they differ exactly when the point is on a whole-block top plane)
                int topBlock = (int) java.lang.Math.ceil(c.top - 1e-6);
                c.blockAbove = ctx.solid(bx, topBlock, bz)
                        || ctx.solid(bx, (int) java.lang.Math.floor(c.top + 1e-6), bz);

                if (c.hasLanding()) {
                    // The 0.01 slack keeps a landing just above a block plane in the block below:
                    // 63.005 gives block 63.
                    int landingBlock = (int) java.lang.Math.ceil(c.landing() - 0.01);
                    boolean clear = true;
                    // This walks down from one below floor(top) (top 65.0 starts at 64) to the
                    // landing block inclusive, and stops at the first block that isn't passable.
                    for (int y = (int) java.lang.Math.floor(c.top + 1e-6) - 1; y >= landingBlock && clear; y--) {
                        // The fractional x and z inside the block are passed too, so partial
                        // blocks can be judged at the column's exact spot.
                        clear = ctx.passable(bx, y, bz, c.x - bx, c.z - bz);
                    }
                    // the path down and the block it lands in are tracked separately
                    c.pathClear = clear;
                    c.landingClear = ctx.passable(bx, landingBlock, bz, c.x - bx, c.z - bz);
                }
            }
        }
    }
}
