// Stand-in for KubeJS's IEventHandler: a script's listener.
package dev.latvian.mods.kubejs.event;

@FunctionalInterface
public interface IEventHandler {
    Object onEvent(KubeEvent event);
}
