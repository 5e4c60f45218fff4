package io.sylalio.mods.mm.client.fx;

/**
 * Per-side-count cosine/sine tables for rosettes and rings, built once at class init. Each table
 * for n sides has n + 1 entries at i * 360/n degrees, so the last entry repeats the first.
 */
public final class FxTrig {
    private static final int MAX = 32;
    /**
     * Index 0 stays null. The clamp in cos and sin keeps it unreachable.
     */
    private static final double[][] COS = new double[MAX + 1][];
    private static final double[][] SIN = new double[MAX + 1][];
    static {
        for (int n = 1; n <= MAX; n++) {
            COS[n] = new double[n + 1];
            SIN[n] = new double[n + 1];
            for (int i = 0; i <= n; i++) {
                double a = i * java.lang.Math.PI * 2.0 / n;
                COS[n][i] = java.lang.Math.cos(a);
                SIN[n][i] = java.lang.Math.sin(a);
            }
        }
    }
    private FxTrig() {}
    /**
     * Sides are clamped to 1..32 (0 uses the 1-sided table, 40 the 32-sided one). The shared table
     * is returned, so callers must not write to it.
     */
    public static double[] cos(int sides) { return COS[java.lang.Math.max(1, java.lang.Math.min(MAX, sides))]; }
    public static double[] sin(int sides) { return SIN[java.lang.Math.max(1, java.lang.Math.min(MAX, sides))]; }
}
