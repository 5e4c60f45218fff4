package io.sylalio.mods.mm.port.energy.register;

import io.sylalio.mods.mm.client.gui.widgets.TankGauge;
import io.sylalio.mods.mm.port.common.AbstractPortScreen;
import io.sylalio.mods.mm.port.energy.EnergyPortStorage;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The energy port's charge as a bar, with the amount on hover. */
public class EnergyPortScreen extends AbstractPortScreen<EnergyPortMenu> {
    private static final int GAUGE_X = 7;
    private static final int GAUGE_Y = 24;

    public EnergyPortScreen(EnergyPortMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        super.renderBg(gfx, partialTick, mouseX, mouseY);
        int x = leftPos + GAUGE_X;
        int y = topPos + GAUGE_Y;
        TankGauge.drawFrame(gfx, x, y);
        EnergyPortStorage storage = menu.getBlockEntity().getStorage();
        double ratio = storage.fillRatio();
        if (ratio > 0) {
            int filled = (int) Math.round(TankGauge.INNER_HEIGHT * ratio);
            int bottom = y + 1 + TankGauge.INNER_HEIGHT;
            gfx.fill(x + 1, bottom - filled, x + TankGauge.WIDTH - 1, bottom, EnergyPortStorage.FILL_COLOR);
        }
        TankGauge.drawLabel(gfx, font, x, y, Component.translatable("gui.mm.port.energy"), storage.getStored(), storage.getCapacity(), "FE");
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        if (!configPanel.isWithin(mouseX, mouseY) && TankGauge.isHovered(mouseX, mouseY, leftPos + GAUGE_X, topPos + GAUGE_Y)) {
            gfx.renderComponentTooltip(font, menu.getBlockEntity().getStorage().describeContents(), mouseX, mouseY);
        }
    }
}
