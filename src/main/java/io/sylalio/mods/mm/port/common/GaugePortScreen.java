/*
 * Draws a port's single-amount storage as a vertical gauge, with its described lines as a tooltip.
 * renderBg draws the frame, fills it from the bottom by the storage's fillRatio in its fillColor,
 * and labels it from the first entry of contents(). render adds the tooltip only while the pointer
 * is over the gauge and not over the config panel. Both methods read the storage from the menu's
 * block entity again on every frame.
 */
package io.sylalio.mods.mm.port.common;

import io.sylalio.mods.mm.client.gui.widgets.TankGauge;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.PortContent;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The screen of a port whose storage is one amount: a bar filled in the storage's colour, its name and
 * amount under it, and the storage's lines on hover.
 */
public class GaugePortScreen<M extends AbstractPortMenu<?>> extends AbstractPortScreen<M> {
    private static final int GAUGE_X = 7;
    private static final int GAUGE_Y = 24;

    public GaugePortScreen(M menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        super.renderBg(gfx, partialTick, mouseX, mouseY);
        int x = leftPos + GAUGE_X;
        int y = topPos + GAUGE_Y;
        TankGauge.drawFrame(gfx, x, y);
        IPortStorage storage = menu.getBlockEntity().getStorage();
        double ratio = storage.fillRatio();
        // fillRatio gives -1 when the capacity is zero or less, so this test skips the fill both
        // for that case and for an empty storage.
        if (ratio > 0) {
            // For an inner height of 50 and a ratio of 0.33, 16.5 rounds to 17 filled rows,
            // counted up from the bottom.
            int filled = (int) Math.round(TankGauge.INNER_HEIGHT * ratio);
            int bottom = y + 1 + TankGauge.INNER_HEIGHT;
            // Insetting by one pixel on the left, right and bottom keeps the frame's edge visible
            // around the fill.
            gfx.fill(x + 1, bottom - filled, x + TankGauge.WIDTH - 1, bottom, storage.fillColor());
        }
        PortContent content = storage.contents().get(0);
        // Only the first content entry is labelled, and its amount and capacity are narrowed to
        // int for the label.
        TankGauge.drawLabel(gfx, font, x, y, content.name(), (int) content.amount(), (int) content.capacity(), content.unit());
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        if (!configPanel.isWithin(mouseX, mouseY) && TankGauge.isHovered(mouseX, mouseY, leftPos + GAUGE_X, topPos + GAUGE_Y)) {
            gfx.renderComponentTooltip(font, menu.getBlockEntity().getStorage().describeContents(), mouseX, mouseY);
        }
    }
}
