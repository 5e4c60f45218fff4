// Stand-in for Minecraft's Direction: the six block faces with their steps, axes and (serialized) names.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, -1, Axis.Y, AxisDirection.NEGATIVE),
    UP(0, 1, 0, -1, Axis.Y, AxisDirection.POSITIVE),
    NORTH(0, 0, -1, 2, Axis.Z, AxisDirection.NEGATIVE),
    SOUTH(0, 0, 1, 0, Axis.Z, AxisDirection.POSITIVE),
    WEST(-1, 0, 0, 1, Axis.X, AxisDirection.NEGATIVE),
    EAST(1, 0, 0, 3, Axis.X, AxisDirection.POSITIVE);

    private final int stepX, stepY, stepZ, data2d;
    private final Axis axis;
    private final AxisDirection axisDirection;

    Direction(int stepX, int stepY, int stepZ, int data2d, Axis axis, AxisDirection axisDirection) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
        this.axis = axis;
        this.axisDirection = axisDirection;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Axis getAxis() {
        return axis;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public Direction getOpposite() {
        return get(axisDirection == AxisDirection.POSITIVE ? AxisDirection.NEGATIVE : AxisDirection.POSITIVE, axis);
    }

    /** Horizontal index: south 0, west 1, north 2, east 3; -1 for up and down. */
    public int get2DDataValue() {
        return data2d;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Degrees about Y a mob faces to look this way: south 0, west 90, north 180, east 270. */
    public float toYRot() {
        return (data2d & 3) * 90;
    }

    /** The horizontal direction a mob with that yaw faces. */
    public static Direction fromYRot(double yRot) {
        int index = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return index == 0 ? SOUTH : index == 1 ? WEST : index == 2 ? NORTH : EAST;
    }

    @Override
    public String getSerializedName() {
        return getName();
    }

    /** Null for an unknown name. */
    public static Direction byName(String name) {
        for (Direction d : values())
            if (d.getName().equals(name)) return d;
        return null;
    }

    public static Direction get(AxisDirection axisDirection, Axis axis) {
        for (Direction d : values())
            if (d.axis == axis && d.axisDirection == axisDirection) return d;
        throw new IllegalArgumentException(axisDirection + " " + axis);
    }

    public enum Axis {
        X, Y, Z;

        public boolean isVertical() {
            return this == Y;
        }

        public double choose(double x, double y, double z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }
    }

    public enum AxisDirection {
        POSITIVE, NEGATIVE
    }

    public enum Plane implements Iterable<Direction> {
        /**
         * Only HORIZONTAL here; vanilla also has VERTICAL.
         */
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

        private final List<Direction> faces;

        Plane(List<Direction> faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
