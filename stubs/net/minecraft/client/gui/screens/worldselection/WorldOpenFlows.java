// Stand-in for Minecraft's WorldOpenFlows: opening a saved world. There are no saves here, so the
// cancel callback runs.
package net.minecraft.client.gui.screens.worldselection;

public class WorldOpenFlows {
    public void openWorld(String worldName, Runnable onCancel) {
        onCancel.run();
    }
}
