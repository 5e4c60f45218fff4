package io.sylalio.mods.mm.client.fx;

/**
 * Asymmetric smooth ramp: the output ramps toward its target - full during work, zero after
 * idle - using the file's rise and fall times, so it never jumps.
 *
 * <p>The eased ramp is also buffered in a ring of recent samples so a layer can read it at an
 * earlier moment through {@link #at}.
 */
public final class FxIntensity {
    /** Seconds folded into one ring slot. */
    private static final double STEP = 0.05;
    private static final int SIZE = 128; // ~6.4s of history at STEP

    private final double rise, fall, hold;
    private final double[] history = new double[SIZE];
    private long bucket = Long.MIN_VALUE;
    private double raw;
    private double lastWorking = -1e9;

    public FxIntensity(double rise, double fall, double hold) {
        // The floors keep dt / rise and dt / fall finite, and a negative hold acts as no hold.
        this.rise = Math.max(0.01, rise);
        this.fall = Math.max(0.01, fall);
        this.hold = Math.max(0, hold);
    }

    /** Snap to the right value - used when a structure (re)creates its effect state. */
    public void reset(boolean working, double time) {
        this.raw = working ? 1 : 0;
        if (working) {
            lastWorking = time;
        }
        this.bucket = Long.MIN_VALUE; // drop the ramp's history; the next push seeds it flat at raw
        push(time);
    }

    public void update(boolean working, double time, double dt) {
        if (working) {
            lastWorking = time;
        }
        // The target stays at full for hold seconds after the last working tick.
        boolean target = working || time - lastWorking < hold;
        // The ramp is linear in raw. With rise 2.4, each 0.05 s step adds about 0.021 and reaches
        // 1 after 2.4 s. now() applies the easing.
        raw = target ? Math.min(1, raw + dt / rise) : Math.max(0, raw - dt / fall);
        push(time);
    }

    public double now() {
        return FxNoise.ease(raw);
    }

    /** The ramp at an earlier moment, for layers that reveal a delay after it. */
    public double at(double time) {
        // Example: time 1.23 gives fb 24.6, slot 24, and a 0.6 blend toward slot 25.
        double fb = time / STEP;
        long b = (long) Math.floor(fb);
        if (b >= bucket) {
            return now(); // not past the present
        }
        // Older than the ring holds: answer with the oldest surviving slot.
        if (bucket - b >= SIZE - 1) {
            // Slot bucket + 1 is the oldest one still holding history.
            return history[Math.floorMod(bucket + 1, SIZE)];
        }
        double f = fb - b; // lerp between slots so a fraction reads smoothly
        double a = history[Math.floorMod(b, SIZE)];
        double c = b + 1 >= bucket ? now() : history[Math.floorMod(b + 1, SIZE)];
        return a + (c - a) * f;
    }

    private void push(double time) {
        long b = (long) Math.floor(time / STEP);
        double v = now();
        if (bucket == Long.MIN_VALUE || b - bucket > SIZE) {
            for (int i = 0; i < SIZE; i++) {
                history[i] = v; // fresh, or the gap outran the ring - a flat history is correct for both
            }
        } else {
            double prev = history[Math.floorMod(bucket, SIZE)];
            // Skipped buckets are filled linearly. Example: bucket 10 at 0.2 and new bucket 13 at
            // 0.5 give slots 11 and 12 the values 0.3 and 0.4.
            for (long k = bucket + 1; k < b; k++) {
                history[Math.floorMod(k, SIZE)] = prev + (v - prev) * (k - bucket) / (b - bucket);
            }
        }
        history[Math.floorMod(b, SIZE)] = v;
        bucket = b;
    }
}
