package io.sylalio.mods.mm.compat.jei;

import lombok.Getter;

/** One cell of a {@link SlotGrid}: its frame's corner, whether a slot fills it, and its count badge. */
@Getter
public class SlotGridEntry {
    private final int x;
    private final int y;
    private boolean used;
    private int badgeCount;
    private boolean badgeNotUsed;

    SlotGridEntry(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Where the slot's ingredient goes, inside the frame's border. */
    public int getInnerX() {
        return x + 1;
    }

    public int getInnerY() {
        return y + 1;
    }

    public void setUsed() {
        used = true;
    }

    public void setBadgeCount(int count) {
        badgeCount = count;
    }

    /** Marks an input that the recipe shows but doesn't use up. */
    public void setBadgeNotUsed() {
        badgeNotUsed = true;
    }
}
