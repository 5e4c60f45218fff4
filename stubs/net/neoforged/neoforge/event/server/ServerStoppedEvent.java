// Stand-in for NeoForge's ServerStoppedEvent: the server has stopped (game bus).
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends Event {
}
