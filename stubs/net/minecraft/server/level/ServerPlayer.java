// Stand-in for Minecraft's ServerPlayer: a player on the server. Opening a menu sends it, with its extra
// data, to the player's client through the host.
package net.minecraft.server.level;

import host.Network;

import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, int permissionLevel) {
        super(level, permissionLevel);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, buf -> {
        });
    }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        return Network.openMenu(this, provider, extraData);
    }

    @Override
    public void closeContainer() {
        Network.closeClientScreen(this);
        super.closeContainer();
    }
}
