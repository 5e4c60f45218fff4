// Stand-in for NeoForge's AddReloadListenerEvent: collects listeners for server data reloads (game bus).
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void addListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** The registries of the server the data is for. */
    public RegistryAccess getRegistryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public List<PreparableReloadListener> getListeners() {
        return listeners;
    }
}
