package io.sylalio.mods.mm.builder.me;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Opens a tool's ME access through the provider an ME mod's integration registers at start-up; with none
 * registered (no such mod loaded) there is no ME access.
 */
public final class MeAccessFactory {
    /** Gives a tool's access to the network it is linked to, or null when it has none. */
    public interface Provider {
        @Nullable
        MeAccess forTool(ServerPlayer player, ItemStack tool);
    }

    @Nullable
    private static Provider provider;

    private MeAccessFactory() {
    }

    public static void register(Provider access) {
        provider = access;
    }

    public static boolean supported() {
        return provider != null;
    }

    @Nullable
    public static MeAccess forTool(ServerPlayer player, ItemStack tool) {
        return provider == null ? null : provider.forTool(player, tool);
    }
}
