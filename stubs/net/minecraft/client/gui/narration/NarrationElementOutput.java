// Stand-in for Minecraft's NarrationElementOutput: what a widget tells the narrator (nothing is narrated here).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
