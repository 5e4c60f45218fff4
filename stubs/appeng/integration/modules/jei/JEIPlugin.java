// Stand-in for AE2's JEIPlugin: the helper AE2's JEI screens draw their hover text with.
package appeng.integration.modules.jei;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class JEIPlugin {
    private JEIPlugin() {
    }

    public static void drawHoveringText(GuiGraphics guiGraphics, List<Component> textLines, int x, int y) {
        guiGraphics.renderComponentTooltip(Minecraft.getInstance().font, textLines, x, y);
    }
}
