/*
 * Builds the casing shell, then asks column() about every interior (x, z) cell and stacks fuel
 * with a control rod on top where the pattern says so. Ports and the optional logic adapter are
 * written last, so they replace shell blocks.
 */
package io.sylalio.mods.mm.builder.structure.generated;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Mekanism fission reactor. A hollow cube whose interior holds fuel assembly columns in the
 * chosen pattern; each column runs from the floor up and is capped by a control rod assembly
 * one below the roof.
 *
 * Ports sit at the bottom and top of two opposite walls; an optional logic adapter sits at
 * the bottom of another wall.
 */
public class FissionGenerator implements StructureGenerator {

    /**
     * Indices of the pattern choices; their order must match the list passed to Param.choice
     * below.
     */
    public static final int CHECKER = 0;
    public static final int FULL = 1;
    public static final int SPARSE = 2;

    private static final List<Param> PARAMS = List.of(
            Param.number("size", 3, 18, 7),
            Param.number("height", 4, 18, 8),
            Param.choice("pattern", List.of(
                    "mm.generated.pattern.checker",
                    "mm.generated.pattern.full",
                    "mm.generated.pattern.sparse"), CHECKER),
            Param.toggle("logic", false),
            Param.toggle("glass", true)
    );

    @Override
    public List<Param> params() {
        return PARAMS;
    }

    /**
     * Uses interior coordinates. Checker keeps cells with x + z even, e.g. (1,1), (1,3), (2,2).
     * Sparse keeps only odd x with odd z, e.g. (1,1), (1,3), (3,1). Any other value falls back to
     * checker.
     */
    private static boolean column(int pattern, int x, int z) {
        return switch (pattern) {
            case FULL -> true;
            case SPARSE -> x % 2 == 1 && z % 2 == 1;
            default -> (x + z) % 2 == 0;
        };
    }

    @Override
    public Map<BlockPos, Role> layout(Map<String, Integer> values) {
        int size = value(values, "size");
        int height = value(values, "height");
        int center = (size - 1) / 2;
        int pattern = value(values, "pattern");

        Map<BlockPos, Role> layout = StructureGenerator.shell(size, height, value(values, "glass") == 1);

        for (int x = 1; x < size - 1; x++) {
            for (int z = 1; z < size - 1; z++) {
                if (!column(pattern, x, z)) {
                    continue;
                }
                // Fuel fills y = 1 to height - 3 and the rod takes height - 2, the top interior
                // layer; at the minimum height of 4 that is one fuel block under one rod.
                for (int y = 1; y < height - 2; y++) {
                    layout.put(new BlockPos(x, y, z), Role.FUEL);
                }
                layout.put(new BlockPos(x, height - 2, z), Role.CONTROL_ROD);
            }
        }

        layout.put(new BlockPos(0, 1, center), Role.PORT);
        layout.put(new BlockPos(size - 1, 1, center), Role.PORT);
        layout.put(new BlockPos(0, height - 2, center), Role.PORT);
        layout.put(new BlockPos(size - 1, height - 2, center), Role.PORT);
        // The adapter goes on the z = size - 1 wall, apart from the ports on the x walls, so it
        // never replaces one.
        if (value(values, "logic") == 1) {
            layout.put(new BlockPos(center, 1, size - 1), Role.LOGIC);
        }
        return layout;
    }
}
