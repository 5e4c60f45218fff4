/*
 * Forces an odd size so a centre column exists and derives the rotor count from the room inside.
 * It then fills the cube bottom-up: shell, rotors, the disperser layer, a coil cluster, condensers
 * in what is left, vents over the upper side walls, and valves last. The interior set above the
 * disperser layer is shared: coils are taken out of it before condensers fill whatever remains.
 */
package io.sylalio.mods.mm.builder.structure.generated;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Mekanism turbine. A hollow cube with the rotor stack in the centre column, a layer of
 * pressure dispersers with the rotational complex at its centre above the rotors, and a
 * cluster of coils grown from the centre above that layer. The remaining upper interior
 * optionally holds condensers, side walls from the complex layer up become vents, and
 * valves sit at the bottom of two opposite walls.
 */
public class TurbineGenerator implements StructureGenerator {

    private static final List<Param> PARAMS = List.of(
            Param.number("size", 5, 17, 9),
            Param.number("height", 5, 18, 11),
            Param.autoNumber("rotor", 1, 14),
            Param.autoNumber("coils", 1, 64),
            Param.toggle("condensers", true),
            Param.toggle("glass", true)
    );

    @Override
    public List<Param> params() {
        return PARAMS;
    }

    /**
     * Even sizes drop by one, e.g. 10 becomes 9.
     */
    private static int size(int value) {
        return value % 2 == 0 ? value - 1 : value;
    }

    /** Rotor rows allowed by the room; AUTO asks for the fullest it can hold. */
    private int rotors(Map<String, Integer> values) {
        int size = size(value(values, "size"));
        int height = value(values, "height");
        int radius = (size - 3) / 2;
        // height - 4 leaves room for the floor, the complex layer, at least one coil layer and the
        // roof; 4 * radius + 1 caps the rotors by width. With size 9 and height 11, radius is 3
        // and room = min(7, 13) = 7, so auto gives 7 and a wanted 10 also gives 7.
        int room = Math.max(1, Math.min(height - 4, 4 * radius + 1));
        int wanted = value(values, "rotor");
        return wanted == Param.AUTO ? room : Math.min(wanted, room);
    }

    public int bladeCount(Map<String, Integer> values) {
        // Two blades per rotor row, so 7 rows give 14 blades.
        return 2 * rotors(values);
    }

    @Override
    public Map<BlockPos, Role> layout(Map<String, Integer> values) {
        int size = size(value(values, "size"));
        int height = value(values, "height");
        int c = (size - 1) / 2;
        int rotors = rotors(values);
        int complex = rotors + 1;

        Map<BlockPos, Role> layout = StructureGenerator.shell(size, height, value(values, "glass") == 1);

        for (int y = 1; y <= rotors; y++) {
            layout.put(new BlockPos(c, y, c), Role.ROTOR);
        }
        for (int x = 1; x < size - 1; x++) {
            for (int z = 1; z < size - 1; z++) {
                layout.put(new BlockPos(x, complex, z), x == c && z == c ? Role.COMPLEX : Role.DISPERSER);
            }
        }

        // Interior above the dispersing layer, shared by coils and condensers.
        Set<BlockPos> interior = new LinkedHashSet<>();
        for (int y = complex + 1; y < height - 1; y++) {
            for (int x = 1; x < size - 1; x++) {
                for (int z = 1; z < size - 1; z++) {
                    interior.add(new BlockPos(x, y, z));
                }
            }
        }

        int coils = value(values, "coils");
        if (coils == Param.AUTO) {
            // One coil per four blades, rounded up, at least one.
            coils = Math.max(1, (bladeCount(values) + 3) / 4);
        }
        // The cluster starts directly above the rotational complex, and its count is capped by the
        // interior size. Taken cells leave the set, so condensers skip them.
        for (BlockPos pos : cluster(new BlockPos(c, complex + 1, c), interior, Math.min(coils, interior.size()))) {
            layout.put(pos, Role.COIL);
            interior.remove(pos);
        }

        if (value(values, "condensers") == 1) {
            for (BlockPos pos : interior) {
                layout.put(pos, Role.CONDENSER);
            }
        }

        // Side-wall positions from the complex layer up become vents.
        for (BlockPos pos : List.copyOf(layout.keySet())) {
            if (StructureGenerator.sideWall(pos, size, height) && pos.getY() >= complex) {
                layout.put(pos, Role.VENT);
            }
        }

        layout.put(new BlockPos(c, 1, 0), Role.VALVE);
        layout.put(new BlockPos(c, 1, size - 1), Role.VALVE);
        return layout;
    }

    /** Up to `count` cells of `allowed` grown breadth-first from `start` across faces, keeping the shape together. */
    static List<BlockPos> cluster(BlockPos start, Set<BlockPos> allowed, int count) {
        List<BlockPos> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        if (!allowed.contains(start)) {
            return out;
        }
        queue.add(start);
        seen.add(start);
        while (!queue.isEmpty() && out.size() < count) {
            BlockPos pos = queue.poll();
            out.add(pos);
            for (BlockPos next : List.of(pos.north(), pos.south(), pos.west(), pos.east(), pos.above())) {
                if (allowed.contains(next) && seen.add(next)) {
                    queue.add(next);
                }
            }
        }
        return out;
    }
}
