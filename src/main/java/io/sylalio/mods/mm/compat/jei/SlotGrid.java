package io.sylalio.mods.mm.compat.jei;

import java.util.List;

/**
 * Lays a recipe's JEI slots out in rows of 18 pixel cells from a corner. Each slot taken is kept in
 * the list given, so the category can draw what belongs behind it.
 */
public class SlotGrid {
    private final int x;
    private final int y;
    private final int columns;
    private final List<SlotGridEntry> entries;

    public SlotGrid(int x, int y, int columns, List<SlotGridEntry> entries) {
        this.x = x;
        this.y = y;
        this.columns = columns;
        this.entries = entries;
    }

    /** The next free cell. */
    public SlotGridEntry next() {
        int i = entries.size();
        SlotGridEntry entry = new SlotGridEntry(x + i % columns * 18, y + i / columns * 18);
        entries.add(entry);
        return entry;
    }
}
