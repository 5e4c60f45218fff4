// Stand-in for Minecraft's ServerPlayer: a player on the server.
package net.minecraft.server.level;

public class ServerPlayer {
    private final int permissionLevel;

    public ServerPlayer(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }
}
