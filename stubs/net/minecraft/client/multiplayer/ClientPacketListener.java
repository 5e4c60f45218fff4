// Stand-in for Minecraft's ClientPacketListener: the client's connection to the server; here what it sends
// are commands, run by the server the host gave it.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

public class ClientPacketListener {
    private final Consumer<String> server;

    public ClientPacketListener(Consumer<String> server) {
        this.server = server;
    }

    /** Sends a command (without its slash) to the server. */
    public void sendCommand(String command) {
        server.accept(command);
    }
}
