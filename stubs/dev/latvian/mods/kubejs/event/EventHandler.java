// Stand-in for KubeJS's EventHandler: one event of a group, e.g. MMEvents.flexOutput, with the listeners
// scripts added to it.
package dev.latvian.mods.kubejs.event;

import java.util.ArrayList;
import java.util.List;

public final class EventHandler {
    public final EventGroup group;
    public final String name;
    private final List<IEventHandler> listeners = new ArrayList<>();

    EventHandler(EventGroup group, String name) {
        this.group = group;
        this.name = name;
    }

    /** What a script's {@code Group.name(event => ...)} does. */
    public void listen(IEventHandler handler) {
        listeners.add(handler);
    }

    /** Scripts are reloaded: their listeners go. */
    public void clear() {
        listeners.clear();
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public EventResult post(KubeEvent event) {
        for (IEventHandler listener : List.copyOf(listeners)) {
            listener.onEvent(event);
        }
        return EventResult.PASS;
    }
}
