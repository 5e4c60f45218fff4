package io.sylalio.mods.mm.structure.layout;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The layout's key characters, layer by layer from the bottom; each layer is a list of rows
 * along z, each row a string along x. A space is a cell the structure does not care about.
 */
public final class StructureCharGrid {
    private final List<List<String>> layers;
    private final BlockPos controllerPos;

    public StructureCharGrid(List<List<String>> layers, BlockPos controllerPos) {
        this.layers = layers;
        this.controllerPos = controllerPos;
    }

    /** The controller's cell in grid coordinates. */
    public BlockPos getControllerPos() {
        return controllerPos;
    }

    /** The key at x, z in layer y counted from the bottom; outside the grid a space. */
    public char valueFromBottom(int x, int y, int z) {
        if (y < 0 || y >= layers.size()) return ' ';
        List<String> rows = layers.get(y);
        if (z < 0 || z >= rows.size()) return ' ';
        String row = rows.get(z);
        return x < 0 || x >= row.length() ? ' ' : row.charAt(x);
    }

    public int height() {
        return layers.size();
    }

    public List<String> layer(int y) {
        return layers.get(y);
    }
}
