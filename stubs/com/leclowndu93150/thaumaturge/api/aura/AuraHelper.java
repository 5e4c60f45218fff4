// Stand-in for Thaumaturge's AuraHelper: the vis and flux of each chunk's aura. A chunk's aura starts with
// its base vis and no flux.
package com.leclowndu93150.thaumaturge.api.aura;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class AuraHelper {
    private static final float BASE_VIS = 100;
    private static final Map<Level, Map<Long, float[]>> AURA = new WeakHashMap<>();

    private AuraHelper() {
    }

    /** The chunk's {vis, flux}. */
    private static float[] aura(Level level, BlockPos pos) {
        long chunk = ((long) (pos.getX() >> 4) << 32) | ((pos.getZ() >> 4) & 0xFFFFFFFFL);
        return AURA.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(chunk, c -> new float[]{BASE_VIS, 0});
    }

    public static float getVis(Level level, BlockPos pos) {
        return aura(level, pos)[0];
    }

    public static float getFlux(Level level, BlockPos pos) {
        return aura(level, pos)[1];
    }

    /** Returns how much vis was (or would be) drained. */
    public static float drainVis(Level level, BlockPos pos, float amount, boolean simulate) {
        float[] aura = aura(level, pos);
        float drained = Math.max(0, Math.min(aura[0], amount));
        if (!simulate) {
            aura[0] -= drained;
        }
        return drained;
    }

    public static void polluteAura(Level level, BlockPos pos, float flux, boolean showEffect) {
        aura(level, pos)[1] += Math.max(0, flux);
    }
}
