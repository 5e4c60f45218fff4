/*
 * Client screen for an Ether port: draws the port background and vessel slot, a clipped header,
 * and a purple gauge whose height follows the block entity's stored-to-capacity ratio, with a
 * tooltip showing both numbers when hovered. It reads storage straight from the menu's block
 * entity on every frame.
 */
package io.sylalio.mods.mm.port.etheria.ether.register;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.client.gui.widgets.TankGauge;
import io.sylalio.mods.mm.port.etheria.ether.EtheriaEtherPortStorage;
import io.sylalio.mods.mm.util.NumberText;
import io.sylalio.mods.mm.util.WidgetUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.entity.player.Inventory;

public class EtheriaEtherPortScreen extends AbstractContainerScreen<EtheriaEtherPortMenu> {

    private final FormattedText header;

    public EtheriaEtherPortScreen(EtheriaEtherPortMenu menu, Inventory inv, Component displayName) {
        super(menu, inv, displayName);
        this.imageHeight = 222;
        this.imageWidth = 174;
        // A port defined without a name shows the screen title instead.
        var name = (menu.getModel().displayName() != null ? menu.getModel().displayName() : displayName).getString();
        // Names longer than 55 characters are cut: a 60-character name shows its first 55 followed
        // by "...", while a 55-character name shows whole.
        int subStrLength = Math.min(55, name.length());
        this.header = FormattedText.of(name.substring(0, subStrLength) + ((name.length() <= 55) ? "" : "..."));
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float pPartialTick, int pMouseX, int pMouseY) {
        gfx.blit(Ref.UiTextures.PORT_GUI, leftPos, topPos, 0, 0, imageWidth, imageHeight);
        // Vessel slot graphic
        gfx.blit(Ref.UiTextures.SLOT_PARTS, leftPos + EtheriaEtherPortStorage.VESSEL_SLOT_X,
                topPos + EtheriaEtherPortStorage.VESSEL_SLOT_Y, 0, 26, 18, 18);
    }

    @Override
    protected void renderLabels(GuiGraphics gfx, int mouseX, int mouseY) {
        gfx.drawWordWrap(font, header, 8, 8, 150, 0x404040);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        renderTooltip(gfx, mouseX, mouseY);
        // Tank slot frame
        TankGauge.drawFrame(gfx, leftPos + 7, topPos + 50);

        // Render purple fill bar
        EtheriaEtherPortBlockEntity be = menu.getBlockEntity();
        EtheriaEtherPortStorage storage = be.getEtherStorage();

        // With zero capacity, 0/0 is NaN and the int cast below turns it into 0, so the bar is
        // empty; the min clamps ratios above 1.
        double filledValue = (double) storage.getStored() / storage.getCapacity();
        int filledHeight = (int) (Math.min(filledValue, 1.0) * TankGauge.INNER_HEIGHT);
        // The bar grows upward from y 129: at 250 of 1000 Ether it covers the bottom quarter of
        // TankGauge.INNER_HEIGHT.
        int start = 129 - filledHeight;

        // Drawn after the frame, so the fill is painted on top of it, spanning x 8 to 168.
        gfx.fill(leftPos + 8, topPos + start, leftPos + 168, topPos + start + filledHeight, EtheriaEtherPortStorage.FILL_COLOR);

        // Render tooltip
        if (WidgetUtils.isPointerWithinSized(mouseX, mouseY, leftPos + 7, topPos + 50, TankGauge.WIDTH, TankGauge.HEIGHT)) {
            List<Component> lines = new ArrayList<>();
            // Numbers are digit-grouped here, unlike the raw values the storage's describeContents
            // passes to the same key.
            lines.add(Component.translatable("gui.mm.port.etheria_ether.storage",
                    NumberText.grouped(storage.getStored()),
                    NumberText.grouped(storage.getCapacity())));
            gfx.renderComponentTooltip(this.font, lines, mouseX, mouseY);
        }
    }

}
