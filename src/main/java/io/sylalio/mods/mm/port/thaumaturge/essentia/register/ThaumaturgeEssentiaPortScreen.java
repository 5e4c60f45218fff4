/*
 * Client screen for an essentia port that draws one tank gauge filled in the stored aspect's
 * colour, plus a side config panel for the block entity. The storage and panel are taken from the
 * menu's block entity once at construction; the panel is positioned in init and gets first claim
 * on clicks, outside-click checks and tooltips. Gauge fill, label and hover tooltip read amount,
 * capacity, aspect and lock state from that storage every frame.
 */
package io.sylalio.mods.mm.port.thaumaturge.essentia.register;

import com.leclowndu93150.thaumaturge.api.aspect.IAspect;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.client.gui.widgets.PortConfigPanel;
import io.sylalio.mods.mm.client.gui.widgets.TankGauge;
import io.sylalio.mods.mm.client.util.CountFormat;
import io.sylalio.mods.mm.port.thaumaturge.essentia.EssentiaAspects;
import io.sylalio.mods.mm.port.thaumaturge.essentia.ThaumaturgeEssentiaPortStorage;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Inventory;

public class ThaumaturgeEssentiaPortScreen extends AbstractContainerScreen<ThaumaturgeEssentiaPortMenu> {

    private final ThaumaturgeEssentiaPortStorage storage;
    private final PortConfigPanel configPanel;

    public ThaumaturgeEssentiaPortScreen(ThaumaturgeEssentiaPortMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageHeight = 222;
        this.imageWidth = 174;

        ThaumaturgeEssentiaPortBlockEntity be = menu.getBlockEntity();
        this.storage = be.getEssentiaStorage();
        this.configPanel = new PortConfigPanel(be);
    }

    @Override
    protected void init() {
        super.init();
        // Must run after super.init(), which computes leftPos and topPos for the current window
        // size.
        this.configPanel.setPosition(leftPos, topPos, imageWidth);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.configPanel.mouseClicked(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
        // A click on the side panel lies outside the main image but must not count as a click
        // outside the screen.
        return super.hasClickedOutside(mouseX, mouseY, left, top, button)
                && !this.configPanel.isWithin(mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        gfx.blit(Ref.UiTextures.PORT_GUI, this.leftPos, this.topPos, 0,0, this.imageWidth, this.imageHeight);

        int x = this.leftPos + 7;
        int y = this.topPos + 24;
        TankGauge.drawFrame(gfx, x, y);

        ResourceKey<IAspect> aspect = this.storage.getAspect();
        int capacity = this.storage.getCapacity();
        // Requiring a positive capacity avoids dividing by zero; an empty or aspectless tank draws
        // only the frame and label.
        if (aspect != null && this.storage.getAmount() > 0 && capacity > 0) {
            int inner = TankGauge.INNER_HEIGHT;
            // Scales amount against capacity, capped at full: with an inner height of 50, 250 of
            // 1000 gives round(12.5) = 13 pixels, and an overfilled tank draws 50.
            int filled = (int) Math.round(inner * Math.min(1.0, this.storage.getAmount() / (double) capacity));
            // Fill grows upward from just inside the frame's bottom edge.
            int bottom = y + 1 + inner;
            gfx.fill(x + 1, bottom - filled, x + TankGauge.WIDTH - 1, bottom,
                    EssentiaAspects.color(this.minecraft.level, aspect));
        }

        Component name = aspect == null ? null : EssentiaAspects.name(aspect);
        TankGauge.drawLabel(gfx, this.font, x, y, name, this.storage.getAmount(), capacity, "");
    }

    @Override
    protected void renderLabels(GuiGraphics gfx, int mouseX, int mouseY) {
        // Draws only the model's title, replacing the default title and inventory labels.
        PortConfigPanel.drawTitle(gfx, this.font, this.menu.getModel().displayName(), this.imageWidth);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        this.configPanel.render(gfx, this.font, mouseX, mouseY);
        // Panel tooltips take precedence and return early so slot or tank tooltips never draw on
        // top of them.
        if (this.configPanel.isWithin(mouseX, mouseY)) {
            this.configPanel.renderTooltip(gfx, this.font, mouseX, mouseY);
            return;
        }
        this.renderTooltip(gfx, mouseX, mouseY);
        // Hover area uses the same offset as the gauge drawn in renderBg, so the two must change
        // together.
        if (TankGauge.isHovered(mouseX, mouseY, this.leftPos + 7, this.topPos + 24)) {
            ResourceKey<IAspect> aspect = this.storage.getAspect();
            ArrayList<Component> tooltip = new ArrayList<>();
            tooltip.add(aspect == null ? Component.translatable("gui.mm.port.tank.empty")
                    : EssentiaAspects.name(aspect));
            tooltip.add(Component.literal(CountFormat.grouped(this.storage.getAmount())
                    + " / " + CountFormat.grouped(this.storage.getCapacity())).withStyle(ChatFormatting.GRAY));
            if (this.storage.isLocked()) {
                tooltip.add(Component.translatable("gui.mm.port.tank.locked_any").withStyle(ChatFormatting.GOLD));
            }
            gfx.renderComponentTooltip(this.font, tooltip, mouseX, mouseY);
        }
    }
}
