package io.sylalio.mods.mm.client.gui.util;

/**
 * A rectangle on the screen in GUI pixels: its top-left corner, width and height.
 */
public record GuiPos(int x, int y, int w, int h) {

	public static GuiPos of(int x, int y, int w, int h) {
		return new GuiPos(x, y, w, h);
	}

	/** Whether the point lies inside; the right and bottom edges are outside. */
	public boolean contains(int px, int py) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}
}
