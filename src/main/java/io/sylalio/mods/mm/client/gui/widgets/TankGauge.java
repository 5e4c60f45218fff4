package io.sylalio.mods.mm.client.gui.widgets;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.util.NumberText;
import io.sylalio.mods.mm.util.WidgetUtils;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The 162 by 80 tank frame of port screens, with 78 pixels of fill height inside its border, and its label. */
public final class TankGauge {
    public static final int WIDTH = 162;
    public static final int HEIGHT = 80;
    public static final int INNER_HEIGHT = 78;

    private TankGauge() {
    }

    public static void drawFrame(GuiGraphics gfx, int x, int y) {
        gfx.blit(Ref.UiTextures.SLOT_PARTS, x, y, 89, 78, WIDTH, HEIGHT);
    }

    /** The content's name (or "Empty") and "amount / capacity unit", in the gauge's top left corner. */
    public static void drawLabel(GuiGraphics gfx, Font font, int x, int y, @Nullable Component name, int amount, int capacity, String unit) {
        Component shown = name != null ? name : Component.translatable("gui.mm.port.tank.empty");
        gfx.drawString(font, shown, x + 4, y + 4, 0xFFFFFF, true);
        String suffix = unit.isEmpty() ? "" : " " + unit;
        gfx.drawString(font, NumberText.grouped(amount) + " / " + NumberText.grouped(capacity) + suffix, x + 4, y + 5 + font.lineHeight, 0xFFFFFF, true);
    }

    public static boolean isHovered(int mouseX, int mouseY, int x, int y) {
        return WidgetUtils.isPointerWithinSized(mouseX, mouseY, x, y, WIDTH, HEIGHT);
    }
}
