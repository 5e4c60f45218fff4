package io.sylalio.mods.mm.client.util;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Text drawing for the flat-style screens. */
public final class TextRenderUtil {
    private static final String ELLIPSIS = "...";

    private TextRenderUtil() {
    }

    /** Draws the text without shadow, cut short with "..." when it is wider than maxWidth. */
    public static void drawClipped(GuiGraphics gfx, Font font, Component text, int x, int y, int maxWidth, int rgb) {
        if (maxWidth <= 0) {
            return;
        }
        if (font.width(text) <= maxWidth) {
            gfx.drawString(font, text, x, y, rgb, false);
            return;
        }
        String cut = font.plainSubstrByWidth(text.getString(), Math.max(0, maxWidth - font.width(ELLIPSIS)));
        gfx.drawString(font, cut + ELLIPSIS, x, y, rgb, false);
    }
}
