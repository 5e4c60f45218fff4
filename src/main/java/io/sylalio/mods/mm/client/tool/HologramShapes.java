/*
 * Math for the hologram renderer: a time-based alpha and the segments of a corner-bracket outline
 * for a box. Both are pure functions of their arguments.
 */
package io.sylalio.mods.mm.client.tool;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/**
 * Pure wireframe/pulse math for the assembly hologram, with no GL calls.
 *
 * <p><b>Pulse.</b> A sine around {@code PULSE_MID} with amplitude {@code PULSE_SWING} over a fixed
 * 2 second period; never fully off, so the preview stays readable.
 *
 * <p><b>Wireframe.</b> Short axis-aligned segments from each of the box's 8 corners.
 */
public final class HologramShapes {

    private static final float MAX_ARM = 1.0f;
    /**
     * The arm is this share of the box's shortest side, capped at MAX_ARM.
     */
    private static final float ARM_SHARE = 0.25f;
    private static final long PULSE_MILLIS = 2000L;
    private static final double PULSE_MID = 0.65;
    /**
     * The alpha ranges from PULSE_MID minus PULSE_SWING to PULSE_MID plus PULSE_SWING, that is 0.5
     * to 0.8.
     */
    private static final double PULSE_SWING = 0.15;

    private HologramShapes() {
    }

    /** Alpha oscillation between ~0.5 and ~0.8 over a {@value #PULSE_MILLIS}ms period. */
    public static float pulseAlpha(long nowMillis) {
        // The remainder keeps the phase within one period. Example: 500 ms gives π/2, sin 1 and
        // alpha 0.80; 1500 ms gives alpha 0.50.
        double phase = (nowMillis % PULSE_MILLIS) / (double) PULSE_MILLIS * 2.0 * Math.PI;
        return (float) (PULSE_MID + PULSE_SWING * Math.sin(phase));
    }

    /**
     * Eight corner "arms" — three short segments fanning out from each corner, one along each axis —
     * that together trace the box's frame without drawing it solid. Each arm is
     * {@code min(1f, ARM_SHARE * shortestSize)} long so a tiny structure can't get arms reaching past
     * its opposite corner. Returned as {@code {x1, y1, z1, x2, y2, z2}} segments in the same
     * coordinate space as {@code box}.
     */
    public static List<float[]> cornerSegments(AABB box) {
        float minX = (float) box.minX;
        float minY = (float) box.minY;
        float minZ = (float) box.minZ;
        float maxX = (float) box.maxX;
        float maxY = (float) box.maxY;
        float maxZ = (float) box.maxZ;
        // A box with zero thickness on any axis gives an arm of 0, so every segment collapses to a
        // point.
        float shortest = Math.min(maxX - minX, Math.min(maxY - minY, maxZ - minZ));
        // Example: a 2×10×10 box gives an arm of 0.5; an 8×8×8 box gives 2, which is capped to 1.
        float arm = Math.min(MAX_ARM, ARM_SHARE * shortest);

        // 8 corners with 3 segments each make 24.
        List<float[]> segments = new ArrayList<>(24);
        for (float x : new float[] {minX, maxX}) {
            // Arms point inward, positive from the min face and negative from the max face.
            float dx = (x == minX) ? arm : -arm;
            for (float y : new float[] {minY, maxY}) {
                float dy = (y == minY) ? arm : -arm;
                for (float z : new float[] {minZ, maxZ}) {
                    float dz = (z == minZ) ? arm : -arm;
                    // Each segment starts at the corner and moves along a single axis.
                    segments.add(new float[] {x, y, z, x + dx, y, z});
                    segments.add(new float[] {x, y, z, x, y + dy, z});
                    segments.add(new float[] {x, y, z, x, y, z + dz});
                }
            }
        }
        return segments;
    }
}
