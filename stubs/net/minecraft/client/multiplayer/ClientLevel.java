// Stand-in for Minecraft's ClientLevel: the level the client shows, kept in step with the server's by the host.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }
}
