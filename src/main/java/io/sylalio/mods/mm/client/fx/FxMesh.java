/*
 * Writes textured, lit quads into a VertexConsumer for the machine effects. facing compares a
 * quad's geometric winding with a direction and reverses the corner order when they disagree, and
 * quad uses the normal itself as that direction. lathe and box build whole shapes from quad, and
 * vertex counts each vertex it writes in FxStats.vertices.
 */
package io.sylalio.mods.mm.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.jetbrains.annotations.Nullable;

/**
 * Quad emission for the effects. {@link #facing} winds each quad so its front side faces a
 * given direction.
 */
public final class FxMesh {
    private FxMesh() {
    }

    /**
     * The normal goes to facing twice: once to choose the winding and once as the lighting normal
     * stored on every vertex.
     */
    public static void quad(VertexConsumer vc, PoseStack.Pose pose, double ax, double ay, double az, float au, float av,
                            double bx, double by, double bz, float bu, float bv,
                            double cx, double cy, double cz, float cu, float cv,
                            double dx, double dy, double dz, float du, float dv,
                            int color, int light, double nx, double ny, double nz) {

        facing(vc, pose, ax, ay, az, au, av, bx, by, bz, bu, bv, cx, cy, cz, cu, cv, dx, dy, dz, du, dv,
                color, light, nx, ny, nz, nx, ny, nz);
    }

    /**
     * Only the order in which the corners are sent can change, never the normal written. (ox, oy,
     * oz) is used only to pick that order.
     */
    public static void facing(VertexConsumer vc, PoseStack.Pose pose, double ax, double ay, double az, float au, float av,
                              double bx, double by, double bz, float bu, float bv,
                              double cx, double cy, double cz, float cu, float cv,
                              double dx, double dy, double dz, float du, float dv,
                              int color, int light, double ox, double oy, double oz, double nx, double ny, double nz) {

        // Winding of triangle a-b-c as (b - a) x (c - a). Example: a=(0,0,0), b=(1,0,0), c=(1,0,1)
        // gives (0,-1,0).
        double e1x = bx - ax;
        double e1y = by - ay;
        double e1z = bz - az;
        double e2x = cx - ax;
        double e2y = cy - ay;
        double e2z = cz - az;
        double crx = e1y * e2z - e1z * e2y;
        double cry = e1z * e2x - e1x * e2z;
        double crz = e1x * e2y - e1y * e2x;

        // Degenerate first triangle: take the winding from the other half of the quad.
        if (crx == 0 && cry == 0 && crz == 0) {
            // Uses triangle a-c-d instead. If that cross product is zero too, the dot product
            // below is zero and the given order is kept.
            e1x = cx - ax;
            e1y = cy - ay;
            e1z = cz - az;
            e2x = dx - ax;
            e2y = dy - ay;
            e2z = dz - az;
            crx = e1y * e2z - e1z * e2y;
            cry = e1z * e2x - e1x * e2z;
            crz = e1x * e2y - e1y * e2x;
        }

        // With the example above, a direction of (0,1,0) gives a dot product of -1, so the corners
        // go out as a, d, c, b. A direction of (0,-1,0) gives 1 and keeps a, b, c, d.
        if (crx * ox + cry * oy + crz * oz < 0) {
            vertex(vc, pose, ax, ay, az, au, av, color, light, nx, ny, nz);
            vertex(vc, pose, dx, dy, dz, du, dv, color, light, nx, ny, nz);
            vertex(vc, pose, cx, cy, cz, cu, cv, color, light, nx, ny, nz);
            vertex(vc, pose, bx, by, bz, bu, bv, color, light, nx, ny, nz);
            return;
        }

        vertex(vc, pose, ax, ay, az, au, av, color, light, nx, ny, nz);
        vertex(vc, pose, bx, by, bz, bu, bv, color, light, nx, ny, nz);
        vertex(vc, pose, cx, cy, cz, cu, cv, color, light, nx, ny, nz);
        vertex(vc, pose, dx, dy, dz, du, dv, color, light, nx, ny, nz);
    }

    /**
     * addVertex and setNormal both take the pose, so position and normal are transformed by it.
     */
    public static void vertex(VertexConsumer vc, PoseStack.Pose pose, double x, double y, double z,
                              float u, float v, int color, int light, double nx, double ny, double nz) {
        FxStats.vertices++;
        vc.addVertex(pose, (float) x, (float) y, (float) z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) nx, (float) ny, (float) nz);
    }

    /**
     * A vertical surface of revolution. {@code radius[k]} is the radius of ring k at height
     * {@code y + dy[k]}; rings are tessellated against the shared unit circle at {@code sides}
     * segments, and each quad carries a slope normal taken at its midpoint.
     */
    public static void lathe(VertexConsumer vc, PoseStack.Pose pose, double x, double y, double z,
                             double[] radius, double[] dy, int count, int sides, int color, int light,
                             double uSeed, double vSeed, @Nullable FxFluidSprite sprite) {
        // frac keeps both offsets in [0,1). u0b stays below 0.75, so the 0.25-wide band across one
        // full turn ends below 1. Example: uSeed 2.4 gives u0b 0.3 and u from 0.3 to 0.55.
        float u0b = (float) frac(uSeed) * 0.75f;
        float v0b = (float) frac(vSeed * 0.37) * (sprite != null ? 0.85f : 1f);
        // The loop reads index s + 1 up to sides, so each table needs sides + 1 entries.
        double[] cos = FxTrig.cos(sides);
        double[] sin = FxTrig.sin(sides);

        // count rings give count - 1 bands, and a count below 2 draws nothing.
        for (int k = 0; k < count - 1; k++) {
            double r0 = radius[k];
            double y0 = y + dy[k];
            double r1 = radius[k + 1];
            double y1 = y + dy[k + 1];
            // A zero or negative drop y0 - y1 is clamped to 1.0E-4, so the divisor is never zero.
            // Example: r0 1.0, r1 0.5 and a drop of 0.5 give slope 1.
            double slope = (r0 - r1) / Math.max(1.0E-4, y0 - y1);

            for (int s = 0; s < sides; s++) {
                double c0 = cos[s];
                double s0 = sin[s];
                double c1 = cos[s + 1];
                double s1 = sin[s + 1];
                // The mean of the segment's two edge directions points outward at its middle, and
                // ny tilts it by half the slope. Example: slope 1 with a horizontal length near 1
                // normalises to about (0.89, -0.45) in the radial plane.
                double nx = (c0 + c1) * 0.5;
                double nz = (s0 + s1) * 0.5;
                double ny = -slope * 0.5;
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // u covers 0.25 over the whole turn and v moves 0.03 per ring. With a sprite, both
                // are then passed through sprite.u and sprite.v.
                float u0 = u0b + s * 0.25f / sides;
                float u1 = u0b + (s + 1) * 0.25f / sides;
                float v0 = v0b + k * 0.03f;
                float v1 = v0b + (k + 1) * 0.03f;
                if (sprite != null) {
                    u0 = sprite.u(u0);
                    u1 = sprite.u(u1);
                    v0 = sprite.v(v0);
                    v1 = sprite.v(v1);
                }
                // quad orders these corners so the front faces the computed normal.
                quad(vc, pose,
                        x + c0 * r0, y0, z + s0 * r0, u0, v0,
                        x + c0 * r1, y1, z + s0 * r1, u0, v1,
                        x + c1 * r1, y1, z + s1 * r1, u1, v1,
                        x + c1 * r0, y0, z + s1 * r0, u1, v0,
                        color, light, nx / nl, ny / nl, nz / nl);
            }
        }
    }

    /**
     * hw is the half-size on x and z, and hh is the half-size on y. Five faces are written, the
     * bottom and four sides, none at y1. Each has UVs from 0 to 1 and an axis normal that fixes
     * its winding.
     */
    public static void box(VertexConsumer vc, PoseStack.Pose pose, double cx, double cy, double cz,
                           double hw, double hh,
                           int color, int light) {

        double x0 = cx - hw;
        double x1 = cx + hw;
        double y0 = cy - hh;
        double y1 = cy + hh;
        double z0 = cz - hw;
        double z1 = cz + hw;
        quad(vc, pose, x0, y0, z0, 0, 0, x1, y0, z0, 1, 0, x1, y0, z1, 1, 1, x0, y0, z1, 0, 1, color, light, 0, -1, 0);
        quad(vc, pose, x0, y0, z0, 0, 0, x0, y1, z0, 0, 1, x0, y1, z1, 1, 1, x0, y0, z1, 1, 0, color, light, -1, 0, 0);
        quad(vc, pose, x1, y0, z0, 0, 0, x1, y1, z0, 0, 1, x1, y1, z1, 1, 1, x1, y0, z1, 1, 0, color, light, 1, 0, 0);
        quad(vc, pose, x0, y0, z0, 0, 0, x0, y1, z0, 0, 1, x1, y1, z0, 1, 1, x1, y0, z0, 1, 0, color, light, 0, 0, -1);
        quad(vc, pose, x0, y0, z1, 0, 0, x0, y1, z1, 0, 1, x1, y1, z1, 1, 1, x1, y0, z1, 1, 0, color, light, 0, 0, 1);
    }

    /**
     * Also in [0,1) for negative input: -0.25 gives 0.75.
     */
    private static double frac(double v) {
        return v - Math.floor(v);
    }
}
