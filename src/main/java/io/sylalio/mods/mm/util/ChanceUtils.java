package io.sylalio.mods.mm.util;

import java.util.concurrent.ThreadLocalRandom;

/** Rolls for recipe chances. */
public final class ChanceUtils {

    private ChanceUtils() {
    }

    /** True with the given probability: always at 1 or more, never at 0 or less. */
    public static boolean shouldProceed(double chance) {
        return chance >= 1 || chance > 0 && ThreadLocalRandom.current().nextDouble() < chance;
    }
}
