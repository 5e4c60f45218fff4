/*
 * Starts from the casing shell and writes roles over it, so later puts replace earlier ones at the
 * same position: heater layers fill the whole interior cross-section from y = 1, one disperser
 * layer goes above them, and valves go in last. Settings come through value(), which clamps them
 * to the PARAMS ranges before the auto values are resolved here.
 */
package io.sylalio.mods.mm.builder.structure.generated;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Mekanism boiler. A hollow cube with valves at the bottom and top of two opposite walls.
 * The interior holds layers of superheating elements and, above them, a layer of pressure
 * dispersers.
 */
public class BoilerGenerator implements StructureGenerator {

    private static final List<Param> PARAMS = List.of(
            Param.number("size", 3, 18, 7),
            Param.number("height", 6, 18, 10),
            Param.autoNumber("heaters", 1, 13),
            Param.autoNumber("disperser", 3, 15),
            Param.toggle("glass", true)
    );

    @Override
    public List<Param> params() {
        return PARAMS;
    }

    @Override
    public Map<BlockPos, Role> layout(Map<String, Integer> values) {
        int size = value(values, "size");
        int height = value(values, "height");
        int center = (size - 1) / 2;
        int interior = height - 2;

        int heaters = value(values, "heaters");
        // Auto gives one heater layer. A chosen count is capped at interior - 3, which is height -
        // 5, so height 10 allows at most 5 layers.
        heaters = heaters == Param.AUTO ? 1 : Math.min(heaters, interior - 3);
        int disperserY = value(values, "disperser");
        int heaterTop = 1 + heaters;
        int top = height - 2;
        // The disperser row stays between heaters + 2 and height - 3, leaving one empty layer
        // above the heaters; the lower bound is applied last, so it wins. Auto targets (height -
        // 1) / 2: height 10 with one heater gives max(3, min(7, 4)) = 4.
        disperserY = disperserY == Param.AUTO
                ? Math.max(heaterTop + 1, Math.min(top - 1, (height - 1) / 2))
                : Math.max(heaterTop + 1, Math.min(top - 1, disperserY));

        Map<BlockPos, Role> layout = StructureGenerator.shell(size, height, value(values, "glass") == 1);
        for (int x = 1; x < size - 1; x++) {
            for (int z = 1; z < size - 1; z++) {
                for (int y = 1; y <= heaters; y++) {
                    layout.put(new BlockPos(x, y, z), Role.HEATER);
                }
                layout.put(new BlockPos(x, disperserY, z), Role.DISPERSER);
            }
        }
        layout.put(new BlockPos(center, 1, 0), Role.VALVE);
        layout.put(new BlockPos(center, 1, size - 1), Role.VALVE);
        layout.put(new BlockPos(center, height - 2, 0), Role.VALVE);
        layout.put(new BlockPos(center, height - 2, size - 1), Role.VALVE);
        return layout;
    }
}
