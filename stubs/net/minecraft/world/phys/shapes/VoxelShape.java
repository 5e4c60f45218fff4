// Stand-in for Minecraft's VoxelShape: a block-local shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    private static double lo(AABB b, Direction.Axis axis) {
        return axis.choose(b.minX, b.minY, b.minZ);
    }

    private static double hi(AABB b, Direction.Axis axis) {
        return axis.choose(b.maxX, b.maxY, b.maxZ);
    }

    /** Lowest extent along the axis; +infinity when empty. */
    public double min(Direction.Axis axis) {
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) m = Math.min(m, lo(b, axis));
        return m;
    }

    /** Highest extent along the axis; -infinity when empty. */
    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, hi(b, axis));
        return m;
    }

    /**
     * Lowest extent along the axis over the line through the point given by the other two axes,
     * taken in cyclic order (X: y, z; Y: z, x; Z: x, y); +infinity where nothing is there.
     */
    public double min(Direction.Axis axis, double primary, double secondary) {
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) if (covers(b, axis, primary, secondary)) m = Math.min(m, lo(b, axis));
        return m;
    }

    /** Highest extent along the axis over that line; -infinity where nothing is there. */
    public double max(Direction.Axis axis, double primary, double secondary) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) if (covers(b, axis, primary, secondary)) m = Math.max(m, hi(b, axis));
        return m;
    }

    private static boolean covers(AABB b, Direction.Axis axis, double primary, double secondary) {
        Direction.Axis first = Direction.Axis.values()[(axis.ordinal() + 1) % 3];
        Direction.Axis second = Direction.Axis.values()[(axis.ordinal() + 2) % 3];
        return primary >= lo(b, first) && primary <= hi(b, first) && secondary >= lo(b, second) && secondary <= hi(b, second);
    }
}
