package io.sylalio.mods.mm.port.common;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.client.gui.widgets.PortConfigPanel;
import io.sylalio.mods.mm.compat.jei.JeiRecipeLookup;
import io.sylalio.mods.mm.port.PortContent;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * A port's screen: the port background over the player's inventory, the port's name, and its config
 * panel beside the window, which gets clicks and shows its tooltips first. With JEI, Ctrl + left click on
 * what the port holds shows the recipes that make it, Ctrl + right click those that use it.
 */
public abstract class AbstractPortScreen<M extends AbstractPortMenu<?>> extends AbstractContainerScreen<M> {
    protected final PortConfigPanel configPanel;

    protected AbstractPortScreen(M menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageHeight = 222;
        this.imageWidth = 174;
        this.configPanel = new PortConfigPanel(menu.getBlockEntity());
    }

    @Override
    protected void init() {
        super.init();
        configPanel.setPosition(leftPos, topPos, imageWidth);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return configPanel.mouseClicked(mouseX, mouseY) || showInJei(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
    }

    /** A plain click stays a slot click; JEI's classes are only reached when JEI is loaded. */
    private boolean showInJei(double mouseX, double mouseY, int button) {
        if (!hasControlDown() || button > 1 || !ModList.get().isLoaded("jei")) {
            return false;
        }
        PortContent content = contentAt(mouseX, mouseY);
        return content != null && JeiRecipeLookup.show(content, button == 1);
    }

    /** What the port shows under the mouse; null where it shows nothing. */
    @Nullable
    protected PortContent contentAt(double mouseX, double mouseY) {
        return null;
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
        return super.hasClickedOutside(mouseX, mouseY, left, top, button) && !configPanel.isWithin(mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        gfx.blit(Ref.UiTextures.PORT_GUI, leftPos, topPos, 0, 0, imageWidth, imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics gfx, int mouseX, int mouseY) {
        PortConfigPanel.drawTitle(gfx, font, menu.getModel().displayName(), imageWidth);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        configPanel.render(gfx, font, mouseX, mouseY);
        if (configPanel.isWithin(mouseX, mouseY)) {
            configPanel.renderTooltip(gfx, font, mouseX, mouseY);
            return;
        }
        renderTooltip(gfx, mouseX, mouseY);
    }
}
