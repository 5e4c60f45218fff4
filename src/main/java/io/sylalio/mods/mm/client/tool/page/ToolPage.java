package io.sylalio.mods.mm.client.tool.page;

import io.sylalio.mods.mm.client.tool.ToolMaterialsTab;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * One page of the multiblock tool's screen. The screen sets the page's bounds before it draws it or
 * hands it the mouse, and gives it the mouse in screen coordinates.
 */
public interface ToolPage {
    void setBounds(int x, int y, int width, int height);

    void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick);

    /** The tooltip for the mouse position, or null for none. */
    @Nullable
    List<Component> tooltip(int mouseX, int mouseY);

    /** delta is the vertical scroll; true when the page used it. */
    boolean mouseScrolled(double mouseX, double mouseY, double delta);

    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseDragged(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    /** The materials list the page shows now, or null when it shows none. */
    @Nullable
    default ToolMaterialsTab materials() {
        return null;
    }
}
