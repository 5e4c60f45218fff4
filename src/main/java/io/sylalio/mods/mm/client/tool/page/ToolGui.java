/*
 * Static drawing helpers shared by the builder tool's pages, using the fixed colors declared here.
 * Window, panel, slot and button boxes are each one rectangle plus a one-pixel outline drawn by
 * drawOutline. Every rectangle call is given two corners, x to x + width and y to y + height.
 * inside tests the half-open ranges between those same corners.
 */
package io.sylalio.mods.mm.client.tool.page;

import io.sylalio.mods.mm.client.util.TextRenderUtil;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The builder tool's window and pages, drawn flat: dark panels and bordered slot frames, no
 * texture sheet. Mouse-hit helpers live here; page-specific geometry lives in each page.
 */
public final class ToolGui {

    // Fill colors are ARGB; text colors are RGB.
    public static final int WINDOW = 0xFF0D1218;
    public static final int WINDOW_BORDER = 0xFF2C3846;
    public static final int PANEL = 0xFF121922;
    public static final int PANEL_BORDER = 0xFF263240;
    public static final int TEXT = 0xE0E0E0;
    /** Secondary labels, de-emphasized against TEXT. */
    public static final int LABEL = 0x8A96A3;
    public static final int ADJUSTED = 0xFFD84D;
    /**
     * GREEN and RED carry an alpha byte even though they are also used for text; StorePage masks
     * it off first.
     */
    public static final int GREEN = 0xFF55D76A;
    public static final int RED = 0xFFFF5555;
    public static final int ACCENT = 0xFF55CCFF;
    public static final int HOVER = 0x30FFFFFF;

    // Other names for the same colors.
    public static final int TITLE = TEXT;
    public static final int DARK_GREEN = GREEN;
    public static final int ACCENT_ON_GREY = ACCENT;

    /**
     * drawButton picks one of these three fills per state.
     */
    private static final int BUTTON = 0xFF1F3B48;
    private static final int BUTTON_HOVER = 0xFF2B5466;
    private static final int BUTTON_ACTIVE = 0xFF2E6478;
    private static final int BUTTON_BORDER = 0xFF33586A;

    private static final int SLOT = 0xFF18212C;
    private static final int SLOT_BORDER = 0xFF2E3B4A;

    /**
     * Holds only static helpers, so it has no instances.
     */
    private ToolGui() {
    }

    public static void drawWindow(GuiGraphics gfx, int x, int y, int width, int height) {
        gfx.fill(x, y, x + width, y + height, WINDOW);
        drawOutline(gfx, x, y, width, height, WINDOW_BORDER);
    }

    public static void drawPanel(GuiGraphics gfx, int x, int y, int width, int height) {
        gfx.fill(x, y, x + width, y + height, PANEL);
        drawOutline(gfx, x, y, width, height, PANEL_BORDER);
    }

    public static void drawSlot(GuiGraphics gfx, int x, int y) {
        gfx.fill(x, y, x + StorePage.SLOT, y + StorePage.SLOT, SLOT);
        drawOutline(gfx, x, y, StorePage.SLOT, StorePage.SLOT, SLOT_BORDER);
    }

    public static void drawOutline(GuiGraphics gfx, int x, int y, int width, int height, int color) {
        // Top, bottom, left and right strips, each one pixel thick, lie inside the box over the
        // outer pixel of any fill, and the corners are drawn twice.
        gfx.fill(x, y, x + width, y + 1, color);
        gfx.fill(x, y + height - 1, x + width, y + height, color);
        gfx.fill(x, y, x + 1, y + height, color);
        gfx.fill(x + width - 1, y, x + width, y + height, color);
    }

    public static void drawButton(GuiGraphics gfx, Font font, int x, int y, int width, Component text, boolean hovered,
                                  boolean active) {
        // Gives the default button height of 12.
        drawButton(gfx, font, x, y, width, 12, text, hovered, active);
    }

    public static void drawButton(GuiGraphics gfx, Font font, int x, int y, int width, int height, Component text,
                                  boolean hovered, boolean active) {
        // active outranks hovered for both the fill and the border.
        gfx.fill(x, y, x + width, y + height, active ? BUTTON_ACTIVE : hovered ? BUTTON_HOVER : BUTTON);
        drawOutline(gfx, x, y, width, height, active ? ACCENT : BUTTON_BORDER);
        // Clamping keeps an overlong label inside the 2-pixel margins.
        int textWidth = Math.min(font.width(text), width - 4);
        // The label is centered and clipped to the button's inner width.
        TextRenderUtil.drawClipped(gfx, font, text, x + (width - textWidth) / 2, y + (height - 8) / 2, width - 4, TEXT);
    }

    public static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open: with x = 0 and width 18, 17.9 is inside and 18 is outside, so adjacent slots
        // never both claim a point.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
