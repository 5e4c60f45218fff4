/*
 * Container screen for a lumen port. It draws the port background, a header with the port name,
 * and a tank gauge whose filled height shows total stored lumen against capacity, with a tooltip
 * listing the contents while the pointer is over the gauge. The fill is read straight from the
 * menu's block entity storage on every frame.
 */
package io.sylalio.mods.mm.port.astral.lumen.register;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.client.gui.widgets.TankGauge;
import io.sylalio.mods.mm.port.astral.lumen.AstralLumenPortStorage;
import io.sylalio.mods.mm.util.WidgetUtils;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.entity.player.Inventory;

public class AstralLumenPortScreen extends AbstractContainerScreen<AstralLumenPortMenu> {
    private final FormattedText header;

    public AstralLumenPortScreen(AstralLumenPortMenu menu, Inventory inv, Component displayName) {
        super(menu, inv, displayName);
        this.imageHeight = 222;
        this.imageWidth = 174;
        // A port defined without a name shows the screen title instead.
        var name = (menu.getModel().displayName() != null ? menu.getModel().displayName() : displayName).getString();
        var subStrLength = Math.min(55, name.length());
        // Keeps at most 55 characters. A name of more than 55 characters gets "..." appended, and
        // shorter names are left unchanged.
        this.header = FormattedText.of(name.substring(0, subStrLength) + (name.length() <= 55 ? "" : "..."));
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float partialTicks, int mouseX, int mouseY) {
        gfx.blit(Ref.UiTextures.PORT_GUI, leftPos, topPos, 0, 0, imageWidth, imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics gfx, int mouseX, int mouseY) {
        // The header wraps at 150 pixels wide, starting at (8, 8) inside the panel.
        gfx.drawWordWrap(font, header, 8, 8, 150, 0x404040);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        renderTooltip(gfx, mouseX, mouseY);
        TankGauge.drawFrame(gfx, leftPos + 7, topPos + 50);

        AstralLumenPortBlockEntity be = menu.getBlockEntity();
        AstralLumenPortStorage storage = be.getLumenStorage();
        // A capacity of zero or less draws an empty gauge instead of dividing by zero. For
        // example, 250 stored of 1000 gives 0.25, and the next line clamps anything above 1.
        double filledValue = storage.getCapacity() <= 0 ? 0 : (double) storage.getTotal() / storage.getCapacity();
        int filledHeight = (int) (Math.min(filledValue, 1) * TankGauge.INNER_HEIGHT);
        // The bar grows upward from a bottom edge at y 129. A filledHeight of 20 fills rows 109 to
        // 129 relative to topPos.
        int start = 129 - filledHeight;
        gfx.fill(leftPos + 8, topPos + start, leftPos + 168, topPos + start + filledHeight, AstralLumenPortStorage.FILL_COLOR);

        // The hover area matches the gauge frame drawn at (7, 50) with TankGauge's width and
        // height.
        if (WidgetUtils.isPointerWithinSized(mouseX, mouseY, leftPos + 7, topPos + 50, TankGauge.WIDTH, TankGauge.HEIGHT)) {
            gfx.renderComponentTooltip(font, storage.describeContents(), mouseX, mouseY);
        }
    }
}
