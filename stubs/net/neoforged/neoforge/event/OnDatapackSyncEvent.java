// Stand-in for NeoForge's OnDatapackSyncEvent: data pack contents are due to go to clients (game bus).
// NeoForge posts it for each player joining, and for every player after a data pack reload.
package net.neoforged.neoforge.event;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

public class OnDatapackSyncEvent extends Event {
    private final List<ServerPlayer> players;
    @Nullable
    private final ServerPlayer player;

    /** @param player the joining player, or null after a reload */
    public OnDatapackSyncEvent(List<ServerPlayer> players, @Nullable ServerPlayer player) {
        this.players = players;
        this.player = player;
    }

    /** The players the data goes to: the joining one, or all of them after a reload. */
    public Stream<ServerPlayer> getRelevantPlayers() {
        return player != null ? Stream.of(player) : players.stream();
    }
}
