// Stand-in for Minecraft's Tooltip: the text a widget shows while hovered (the stand-in widgets draw none).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private Tooltip() {
    }

    public static Tooltip create(Component message) {
        return new Tooltip();
    }
}
