// Stand-in for Minecraft's GuiGraphics: draws nothing, and keeps every call in order (what, where,
// which texture or colour, which text or item), so a run can read what a screen drew.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Records each drawing call as a Drawn entry, offset by the pose's translation, instead of drawing
 * anything. The string, centred, word-wrapped and tooltip overloads all end in add, so every text
 * lands in drawn and texts() can read it back.
 */
public class GuiGraphics {
    /** One drawing call. Positions are the screen positions given, with the pose's translation added. */
    public record Drawn(String what, int x, int y, int width, int height, int color, String text, Object ref) {
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    private int tx() {
        return (int) pose.last().pose().m30();
    }

    private int ty() {
        return (int) pose.last().pose().m31();
    }

    private void add(String what, int x, int y, int w, int h, int color, String text, Object ref) {
        drawn.add(new Drawn(what, x + tx(), y + ty(), w, h, color, text, ref));
    }

    /** Every text drawn, tooltips included, in order. */
    public List<String> texts() {
        return drawn.stream().filter(d -> d.text() != null).map(Drawn::text).toList();
    }

    public int guiWidth() {
        // The size is fixed at 427 by 240 here, unlike Minecraft, where it follows the window and
        // the GUI scale.
        return 427;
    }

    public int guiHeight() {
        return 240;
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        add("blit", x, y, width, height, 0, null, texture);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        add("blit", x, y, width, height, 0, null, texture);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) {
        add("blit", x, y, width, height, 0, null, texture);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        add("fill", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color, null, null);
    }

    /** A rectangle shading from the top colour to the bottom one; kept as a fill of the top colour. */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        fill(x1, y1, x2, y2, colorFrom);
    }

    public void hLine(int x1, int x2, int y, int color) {
        fill(x1, y, x2 + 1, y + 1, color);
    }

    public void vLine(int x, int y1, int y2, int color) {
        fill(x, y1 + 1, x + 1, y2, color);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        add("outline", x, y, width, height, color, null, null);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        add("text", x, y, font.width(text), font.lineHeight, color, text, null);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.text(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x - font.width(text) / 2, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, text.text(), x, y, color);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        // Every line is recorded at the same x and y, unlike Minecraft, which places the tooltip
        // box near the point and stacks its lines.
        for (FormattedCharSequence line : lines) add("tooltip", x, y, font.width(line.text()), font.lineHeight, 0, line.text(), line);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            drawString(font, line.text(), x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) add("item", x, y, 16, 16, 0, null, stack.copy());
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        renderItem(stack, x, y);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        renderItemDecorations(font, stack, x, y, null);
    }

    /**
     * Only the count text is recorded, unlike Minecraft, which also draws the durability bar and
     * the cooldown overlay here.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
        if (stack.isEmpty()) return;
        String shown = countText != null ? countText : stack.getCount() == 1 ? null : String.valueOf(stack.getCount());
        if (shown != null) add("count", x, y, 16, 16, 0xFFFFFF, shown, stack.copy());
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        renderComponentTooltip(font, List.of(text), x, y);
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        renderComponentTooltip(font, List.of(stack.getHoverName()), x, y);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        for (Component line : lines) add("tooltip", x, y, font.width(line), font.lineHeight, 0, line.getString(), line);
    }

    public void renderTooltip(Font font, List<Component> lines, java.util.Optional<?> image, int x, int y) {
        renderComponentTooltip(font, lines, x, y);
    }

    /**
     * Does nothing here, so later drawing is never clipped, unlike Minecraft, which cuts it to
     * this rectangle.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void flush() {
    }
}
