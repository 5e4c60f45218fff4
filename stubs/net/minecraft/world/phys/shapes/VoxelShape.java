// Stand-in for Minecraft's VoxelShape: a block-local shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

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

    /**
     * Where the segment from {@code from} to {@code to} first enters the shape placed at pos, with the
     * face it enters through; null when it misses. A segment starting inside a box hits it at once.
     */
    @Nullable
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        double[] o = {from.x, from.y, from.z};
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        BlockHitResult best = null;
        double bestT = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) {
            double[] lo = {b.minX + pos.getX(), b.minY + pos.getY(), b.minZ + pos.getZ()};
            double[] hi = {b.maxX + pos.getX(), b.maxY + pos.getY(), b.maxZ + pos.getZ()};
            double enter = 0, exit = 1;
            int axis = -1;
            boolean missed = false;
            for (int a = 0; a < 3 && !missed; a++) {
                if (d[a] == 0) {
                    missed = o[a] < lo[a] || o[a] > hi[a];
                    continue;
                }
                double t1 = (lo[a] - o[a]) / d[a], t2 = (hi[a] - o[a]) / d[a];
                if (Math.min(t1, t2) > enter) {
                    enter = Math.min(t1, t2);
                    axis = a;
                }
                exit = Math.min(exit, Math.max(t1, t2));
                missed = enter > exit;
            }
            if (missed || enter >= bestT) continue;
            bestT = enter;
            // Inside a box, the face is the one facing back along the segment's main axis.
            int a = axis >= 0 ? axis : Math.abs(d[0]) >= Math.abs(d[1]) && Math.abs(d[0]) >= Math.abs(d[2]) ? 0 : Math.abs(d[1]) >= Math.abs(d[2]) ? 1 : 2;
            // The face looks back along the segment: entering while moving up hits the bottom face.
            Direction face = Direction.get(d[a] > 0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE, Direction.Axis.values()[a]);
            best = new BlockHitResult(new Vec3(o[0] + d[0] * enter, o[1] + d[1] * enter, o[2] + d[2] * enter), face, pos, axis < 0);
        }
        return best;
    }
}
