// Stand-in for Minecraft's ServerLevel: the level the server runs, with its saved data and the entities added to it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private MinecraftServer server;
    private final List<Entity> entities = new ArrayList<>();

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

    @Override
    public boolean addFreshEntity(Entity entity) {
        return entities.add(entity);
    }

    public List<Entity> getAllEntities() {
        return entities;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }
}
