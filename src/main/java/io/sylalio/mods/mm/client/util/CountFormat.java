package io.sylalio.mods.mm.client.util;

import com.mojang.blaze3d.vertex.PoseStack;

import io.sylalio.mods.mm.util.NumberText;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Item-count formatting: the compact form drawn over item slots ({@code 64}, {@code 1.5K},
 * {@code 12M}) and the exact grouped form ({@code 12,345}).
 */
public final class CountFormat {

    private CountFormat() {
    }

    /** Compact K/M/B form: up to 3 digits as-is; past that one decimal place, dropped when it is .0. */
    public static String compact(long count) {
        // For 1_234_567_890, dividing by 1e8 and rounding gives 12 tenths, so the result is
        // "1.2B". B has no larger unit, so bigger counts stay in B.
        if (count >= 1_000_000_000) return withSuffix(Math.round(count / 100_000_000.0), "B", null);
        if (count >= 1_000_000) return withSuffix(Math.round(count / 100_000.0), "M", "B");
        if (count >= 1_000) return withSuffix(Math.round(count / 100.0), "K", "M");
        return String.valueOf(count);
    }

    /** {@code tenths} is the count in tenths of the suffix unit ({@code 15 → "1.5K"}). */
    private static String withSuffix(long tenths, String suffix, String next) {
        // For 999_950, the count is 9999.5 tenths of K, which rounds to 10000. That yields "1M"
        // instead of "1000.0K".
        if (next != null && tenths >= 10 * 1000L) return (tenths / 10000) + next; // rounding carried to the next unit
        long whole = tenths / 10;
        long frac = tenths % 10;
        return frac == 0 ? whole + suffix : whole + "." + frac + suffix;
    }

    /** The exact count with thousands grouping ({@code 12,345}). */
    public static String grouped(long count) {
        return NumberText.grouped(count);
    }

    /**
     * Draws {@code count} at a 16×16 item slot's top-left origin: pose-translated to the slot's
     * bottom-right corner, scaled to 0.5 for counts longer than 3 characters, right-aligned in white with shadow.
     */
    public static void drawSlotCount(GuiGraphics gfx, int slotX, int slotY, long count) {
        String text = compact(count);
        Font font = Minecraft.getInstance().font;
        // Texts longer than 3 characters, such as "1.5K", are drawn at half size so they fit the
        // slot.
        float scale = text.length() > 3 ? 0.5f : 1.0f;
        PoseStack pose = gfx.pose();
        pose.pushPose();
        // 17 is one pixel past the 16-pixel slot's edge. The z of 200 lifts the text in front of
        // the slot's item.
        pose.translate(slotX + 17, slotY + 17, 200.0f);
        pose.scale(scale, scale, 1f);
        // A negative width and a negative line height make the text end at the translated corner,
        // so it grows up and to the left.
        int x = -font.width(text);
        Objects.requireNonNull(font);
        gfx.drawString(font, text, x, -font.lineHeight, 0xFFFFFF, true);
        pose.popPose();
    }
}
