// Stand-in for KubeJS's EventResult: how the listeners of a post ended.
package dev.latvian.mods.kubejs.event;

public final class EventResult {
    public static final EventResult PASS = new EventResult();

    private EventResult() {
    }
}
