/*
 * Computes the gallery's card layout: how many columns fit a width, how wide each card then
 * becomes, where a card sits for a given vertical scroll, which index range a viewport shows, and
 * how far the content can scroll. All values are fixed at construction, so a new grid has to be
 * built whenever the available area changes.
 */
package io.sylalio.mods.mm.client.tool.page;

import net.minecraft.client.renderer.Rect2i;

/**
 * Pure card-grid geometry for the gallery page: column count, card width, and the visible index range.
 * The column count is derived from the available width, so the grid has no horizontal overflow and no
 * horizontal scrollbar. Card HEIGHT stays fixed, so vertical scrolling is preserved.
 */
public class CardGrid {
    public static final int MIN_CARD_WIDTH = 90;
    public static final int CARD_HEIGHT = 80;
    public static final int GAP = 4;

    private final int height;
    private final int cardHeight;
    private final int gap;
    private final int columns;
    private final int cardWidth;

    public CardGrid(int width, int height) {
        this(width, height, MIN_CARD_WIDTH, CARD_HEIGHT, GAP);
    }

    public CardGrid(int width, int height, int minCardWidth, int cardHeight, int gap) {
        this.height = height;
        this.cardHeight = cardHeight;
        this.gap = gap;
        // Each extra card costs its width plus one gap, so adding one gap to the width gives the
        // column count. For example, width 400 with minimum 90 and gap 4 gives 404/94 = 4 columns,
        // and there is never fewer than 1 column.
        this.columns = Math.max(1, (width + gap) / (minCardWidth + gap));
        // Leftover width is shared among the columns: (400 - 3*4)/4 = 97 pixels per card.
        this.cardWidth = Math.max(1, (width - (this.columns - 1) * gap) / this.columns);
    }

    public int columns() {
        return this.columns;
    }

    public int cardWidth() {
        return this.cardWidth;
    }

    public int cardHeight() {
        return this.cardHeight;
    }

    private int rowStep() {
        return this.cardHeight + this.gap;
    }

    /** A card's rectangle within the content area, given the vertical scroll offset. */
    public Rect2i card(int index, int scroll) {
        int column = index % this.columns;
        int row = index / this.columns;

        var x = column * (this.cardWidth + this.gap);
        var y = row * rowStep() - scroll;

        return new Rect2i(x, y, this.cardWidth, this.cardHeight);
    }

    /** First index that intersects the viewport at the given scroll offset. */
    public int firstVisible(int scroll) {
        // With 84-pixel rows, scroll 100 starts at row 1, which is index 4 for four columns.
        var row = Math.max(0, scroll / rowStep());
        return row * this.columns;
    }

    /** Inclusive last index that intersects the viewport. */
    public int lastVisible(int scroll, int count) {
        int lastRow = (scroll + this.height - 1) / rowStep();
        var last = (lastRow + 1) * this.columns - 1;
        // Height 200 at scroll 100 reaches row 299/84 = 3, which is index 15. With only 10 entries
        // the result is 9, and with none it is -1, so loops run zero times.
        return Math.min(count, last + 1) - 1;
    }

    /** Largest useful vertical scroll offset. */
    public int maxScroll(int count) {
        int rows = (count + this.columns - 1) / this.columns;
        // No gap is counted after the last row. For example, 10 entries in 4 columns make 3 rows,
        // so 240 + 8 = 248 pixels, giving a maximum scroll of 48 for a height of 200.
        int content = rows * this.cardHeight + Math.max(0, rows - 1) * this.gap;
        return Math.max(0, content - this.height);
    }
}
