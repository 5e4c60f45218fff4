// Stand-in for Minecraft's ServerLevel: the level the server runs, with its saved data.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private MinecraftServer server;

    public ServerLevel() {
        super(false);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** The server that runs this level tells it so. */
    public void setServer(MinecraftServer server) {
        this.server = server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }
}
