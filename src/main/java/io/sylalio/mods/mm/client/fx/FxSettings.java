package io.sylalio.mods.mm.client.fx;

import io.sylalio.mods.mm.config.MMClientConfig;
import io.sylalio.mods.mm.config.MMConfigSetup;

/** User-tunable budgets, refreshed from config. */
public final class FxSettings {
    /** Effects are not drawn beyond this distance; closer than {@code near} they run at full detail. */
    static double distance = 64;
    /**
     * These starting values match the default quality branch of refresh().
     */
    private static double near = 24;
    private static double far = 48;
    static double particleScale = 1.0;
    static int maxParticles = 1500;
    /** LOD can only get coarser than quality allows: LOW never draws the near path. */
    private static int minLod = 0;

    private FxSettings() {
    }

    /**
     * IllegalStateException means the config is not loaded yet. The values from the last
     * successful refresh stay in use.
     */
    static void refresh() {
        // Config values cannot be read before the config is loaded.
        try {
            distance = MMConfigSetup.CLIENT.effectDistance.get();
            // The config holds a percentage: 150 gives a scale of 1.5.
            particleScale = MMConfigSetup.CLIENT.effectParticles.get() / 100.0;
            maxParticles = MMConfigSetup.CLIENT.effectMaxParticles.get();
            MMClientConfig.EffectQuality quality = MMConfigSetup.CLIENT.effectQuality.get();
            switch (quality) {
                case LOW -> {
                    // With near at 0, distance alone never yields LOD 0. minLod 1 enforces the
                    // same floor.
                    near = 0;
                    far = 16;
                    minLod = 1;
                }
                case MEDIUM -> {
                    near = 12;
                    far = 32;
                    minLod = 0;
                }
                default -> {
                    near = 24;
                    far = 48;
                    minLod = 0;
                }
            }
        } catch (IllegalStateException ignored) {
            // leave the current values in place
        }
    }

    /** The view distance, rounded up - the radius beyond which nothing is drawn. */
    public static int viewDistance() {
        // For example, a distance of 64.2 gives 65.
        return (int) Math.ceil(distance);
    }

    /**
     * With near 24 and far 48, a distance of 10 gives 0, 30 gives 1 and 50 gives 2. minLod raises
     * the result, never lowers it.
     */
    static int lod(double distance) {
        int lod = distance < near ? 0 : (distance < far ? 1 : 2);
        return Math.max(lod, minLod);
    }
}
