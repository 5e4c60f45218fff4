// Stand-in for KubeJS's KubeEvent: what scripts get when an event they listen to is posted.
package dev.latvian.mods.kubejs.event;

public interface KubeEvent {
}
