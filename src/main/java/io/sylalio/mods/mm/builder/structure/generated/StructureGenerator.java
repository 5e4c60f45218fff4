/*
 * Generators declare their settings through params(), read them back through value(), and build
 * their layouts on top of shell(). sideWall() repeats the shell's glass test, so later passes can
 * find the same wall positions.
 */
package io.sylalio.mods.mm.builder.structure.generated;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Emits the block layout of a machine from its build settings. A layout maps local cube
 * positions to roles, which the machine's palette resolves to blocks.
 */
public interface StructureGenerator {

    List<Param> params();

    /** Maps local positions to roles for the given settings. */
    Map<BlockPos, Role> layout(Map<String, Integer> values);

    /**
     * Does a linear search over params() and leaves clamping to Param.value. A key the generator
     * did not declare throws, so layout code may read only keys listed in its own params.
     */
    default int value(Map<String, Integer> values, String key) {
        for (Param param : params()) {
            if (param.key().equals(key)) {
                return param.value(values);
            }
        }
        throw new IllegalArgumentException("Unknown setting " + key);
    }

    /**
     * A hollow cube of casing; with glass, the side-wall positions that are not on an edge
     * become glass.
     */
    static Map<BlockPos, Role> shell(int width, int height, boolean glass) {
        Map<BlockPos, Role> layout = new HashMap<>();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                for (int z = 0; z < width; z++) {
                    // Counts on how many axes the position lies on the boundary: 0 is interior and
                    // skipped, 1 a face, 2 an edge, 3 a corner.
                    int edges = (x == 0 || x == width - 1 ? 1 : 0)
                            + (y == 0 || y == height - 1 ? 1 : 0)
                            + (z == 0 || z == width - 1 ? 1 : 0);
                    if (edges == 0) {
                        continue;
                    }
                    // Floor and roof are faces too, so they are excluded and stay casing. With
                    // width 7, (0, 5, 3) becomes glass while (0, 5, 0), on an edge, stays casing.
                    boolean sideWall = edges == 1 && y != 0 && y != height - 1;
                    layout.put(new BlockPos(x, y, z), sideWall && glass ? Role.GLASS : Role.CASING);
                }
            }
        }
        return layout;
    }

    /** True on a side wall: a surface position that is not on the floor, the top or an edge. */
    static boolean sideWall(BlockPos pos, int width, int height) {
        if (pos.getY() <= 0 || pos.getY() >= height - 1) {
            return false;
        }
        boolean x = pos.getX() == 0 || pos.getX() == width - 1;
        boolean z = pos.getZ() == 0 || pos.getZ() == width - 1;
        // Exactly one of x and z may be on the boundary; the corner columns have both and fail.
        return x != z;
    }
}
