// Stand-in for Thaumaturge's AspectRendering: draws aspect icons; nothing is drawn here.
package com.leclowndu93150.thaumaturge.api.client;

import com.leclowndu93150.thaumaturge.api.aspect.IAspect;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Holder;

public final class AspectRendering {
    private AspectRendering() {
    }

    public static void renderMissingGui(GuiGraphics graphics, int x, int y) {
    }

    public static void renderGui(GuiGraphics graphics, Font font, int x, int y, Holder<IAspect> aspect, int amount) {
    }
}
