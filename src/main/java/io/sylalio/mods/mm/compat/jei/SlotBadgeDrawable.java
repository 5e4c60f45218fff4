package io.sylalio.mods.mm.compat.jei;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Drawn over a JEI slot whose items show no count of their own: the count a recipe needs in the
 * corner, and a grey veil over an input the recipe doesn't use up.
 */
public class SlotBadgeDrawable implements IDrawable {
    private final int count;
    private final boolean notUsed;

    public SlotBadgeDrawable(int count, boolean notUsed) {
        this.count = count;
        this.notUsed = notUsed;
    }

    @Override
    public int getWidth() {
        return 16;
    }

    @Override
    public int getHeight() {
        return 16;
    }

    @Override
    public void draw(GuiGraphics gfx, int xOffset, int yOffset) {
        if (notUsed) {
            gfx.fill(xOffset, yOffset, xOffset + 16, yOffset + 16, 0x80808080);
        }
        if (count > 1) {
            String text = String.valueOf(count);
            var font = Minecraft.getInstance().font;
            gfx.drawString(font, text, xOffset + 17 - font.width(text), yOffset + 9, 0xFFFFFF, true);
        }
    }
}
