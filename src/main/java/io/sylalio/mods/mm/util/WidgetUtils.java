package io.sylalio.mods.mm.util;

/** Hit tests for screen widgets. */
public final class WidgetUtils {

    private WidgetUtils() {
    }

    /** Whether the pointer is inside the box at (x, y) of the given size; the right and bottom edges are outside. */
    public static boolean isPointerWithinSized(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
