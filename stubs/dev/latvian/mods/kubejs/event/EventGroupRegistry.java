// Stand-in for KubeJS's EventGroupRegistry: where plugins make their event groups known to scripts.
package dev.latvian.mods.kubejs.event;

public interface EventGroupRegistry {
    void register(EventGroup group);
}
