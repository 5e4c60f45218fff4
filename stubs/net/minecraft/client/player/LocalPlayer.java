// Stand-in for Minecraft's LocalPlayer: the client's player. Closing its menu tells the server.
package net.minecraft.client.player;

import host.Network;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** The connection to the server; the host sets it. */
    public net.minecraft.client.multiplayer.ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, int permissionLevel) {
        super(level, permissionLevel);
    }

    /** The server told the client its player's operator level. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Override
    public void closeContainer() {
        Network.closeMenu();
        super.closeContainer();
    }
}
