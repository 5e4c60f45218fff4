package io.sylalio.mods.mm.client.fx;

import org.jetbrains.annotations.Nullable;

/**
 * A candidate drip column: a fixed world column inside the footprint. A column is usable by
 * any layer; "blocked" flags let each use decide whether it needs a clear path or a clear
 * landing.
 */
public final class FxColumn {
    public final int index;
    /** Column position (the column's centre, world). */
    public final double x, top, z;
    /** Per-column seed, derived from the effect seed and the column index. */
    public final long seed;
    public final double phase;
    /** Idle emission rate, per second, this column would run at on its own. */
    public final double idleRate;

    /** Drop depth to the first solid top; negative while unknown. */
    public double fall = -1;
    public boolean hasPool;
    public boolean blockAbove = true, pathClear = true, landingClear = true;
    // Per-column drip mechanics.
    public double bead;
    public double beadThreshold = 1;
    public double pool = 0.05;
    public double inflow;
    public double rootRadius;
    public double swirl;
    /**
     * The fall's footprint in light values, sampled while world light is readable.
     * {@link #lightAt} is a pure array read.
     */
    final int[] light = new int[66];
    int lightTop, lightCount;
    public double nextBreak, nextRipple;

    FxColumn(int index, double x, double top, double z, long seed) {
        this.index = index;
        this.x = x;
        this.top = top;
        this.z = z;
        // Columns of one effect share the effect seed, so the index term keeps their seeds apart.
        this.seed = seed + index * 7919L;
        this.phase = FxNoise.hash(index, seed) * Math.PI * 2;
        // The +37 offset keeps the rate's hash input apart from the phase's. Hash 0 gives 1/3.6,
        // about 0.28 drips per second; hash 1 gives 1/6.8, about 0.15.
        this.idleRate = 1 / (3.6 + 3.2 * FxNoise.hash(index + 37, seed));
    }

    /**
     * Height the drop lands at. Example: top 64.0 and fall 3.5 give 60.5. Only meaningful while
     * hasLanding() holds.
     */
    public double landing() {
        return top - fall;
    }

    /**
     * A zero or negative fall, including the unknown -1, counts as no landing.
     */
    public boolean hasLanding() {
        return fall > 0;
    }

    /** Null = usable for the given uses, otherwise why not (for diagnostics). */
    @Nullable
    static String problem(FxColumn[] columns, boolean needsBlockAbove, boolean needsPath, boolean needsLanding) {
        // Every column must pass, and the first failing one decides the code. A landing is
        // required whatever the flags say. An empty array returns null.
        for (FxColumn column : columns) {
            if (needsBlockAbove && !column.blockAbove) {
                return "no_block_above";
            }
            if (!column.hasLanding()) {
                return "no_landing";
            }
            if (needsPath && !column.pathClear) {
                return "blocked";
            }
            if (needsLanding && !column.landingClear) {
                return "landing_blocked";
            }
        }
        return null;
    }

    /**
     * light[0] holds the row at lightTop, and each later entry is one block lower. Example:
     * lightTop 70 and y 68.4 give index 2. Rows outside the sampled range clamp to the nearest
     * end, and nothing sampled reads as 0.
     */
    public int lightAt(double y) {
        if (lightCount == 0) {
            return 0;
        }
        int index = lightTop - (int) Math.floor(y);
        return light[Math.max(0, Math.min(lightCount - 1, index))];
    }
}
