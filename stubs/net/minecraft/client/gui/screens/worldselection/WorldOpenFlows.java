// Stand-in for Minecraft's WorldOpenFlows: opening a saved world by its name. The host lists the
// worlds it can open; for another name the cancel callback runs, as for a world that won't load.
package net.minecraft.client.gui.screens.worldselection;

import java.util.HashMap;
import java.util.Map;

public class WorldOpenFlows {
    /** What opening each saved world does, by name. */
    public static final Map<String, Runnable> SAVES = new HashMap<>();

    public void openWorld(String worldName, Runnable onCancel) {
        SAVES.getOrDefault(worldName, onCancel).run();
    }
}
