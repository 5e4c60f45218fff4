// Stand-in for Minecraft's MinecraftServer: the server, here with the one level (the overworld) the
// stand-in game has.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
    private final ServerLevel overworld;

    public MinecraftServer(ServerLevel overworld) {
        this.overworld = overworld;
        overworld.setServer(this);
    }

    public ServerLevel overworld() {
        return overworld;
    }
}
