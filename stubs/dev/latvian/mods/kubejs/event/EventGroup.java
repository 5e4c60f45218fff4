// Stand-in for KubeJS's EventGroup: a named group of events scripts see as one global, e.g. MMEvents.
package dev.latvian.mods.kubejs.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class EventGroup {
    public final String name;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    private EventGroup(String name) {
        this.name = name;
    }

    public static EventGroup of(String name) {
        return new EventGroup(name);
    }

    /** An event server scripts listen to. */
    public EventHandler server(String name, Supplier<Class<? extends KubeEvent>> eventType) {
        return handlers.computeIfAbsent(name, n -> new EventHandler(this, n));
    }

    /** An event startup scripts listen to. */
    public EventHandler startup(String name, Supplier<Class<? extends KubeEvent>> eventType) {
        return handlers.computeIfAbsent(name, n -> new EventHandler(this, n));
    }

    public Map<String, EventHandler> getHandlers() {
        return handlers;
    }
}
