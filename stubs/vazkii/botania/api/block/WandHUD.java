// Stand-in for Botania's WandHUD: what a block shows while a Wand of the Forest looks at it.
package vazkii.botania.api.block;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public interface WandHUD {
    void renderHUD(GuiGraphics gui, Minecraft mc);
}
