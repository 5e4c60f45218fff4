package io.sylalio.mods.mm.client.fx;

/**
 * Cheap deterministic value noise: smooth and repeatable per seed.
 */
public final class FxNoise {
    private FxNoise() {
    }

    /** Deterministic [0,1) hash of an integer lattice point for a given seed. */
    public static double hash(long i, long s) {
        // Mixes index and seed, then scrambles with xor-shifts and a multiply, so neighbouring i
        // give unrelated values.
        long n = i * 7146057691288625177L + s * -7046029254386353131L;
        n ^= (n >>> 31);
        n *= -4658895280553007687L;
        n ^= (n >>> 29);
        // The top 53 bits times 2^-53 fill the double mantissa exactly, so the result is in [0,
        // 1).
        return (n >>> 11) * (1.0 / (1L << 53));
    }

    /** Smooth 1-D value noise in [0,1) for continuous position x. */
    public static double value(double x, long s) {
        long i = (long) Math.floor(x);
        double f = x - i;
        // Smoothstep weight, giving zero slope at each lattice point so the noise has no kinks.
        f = f * f * (3.0 - 2.0 * f);
        double a = hash(i, s);
        double b = hash(i + 1, s);
        return a + (b - a) * f;
    }

    public static double clamp(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * Input is clamped first, so values outside [0,1] map to 0 or 1. ease(0.5) = 0.5.
     */
    public static double ease(double x) {
        x = clamp(x);
        return x * x * (3.0 - 2.0 * x);
    }
}
