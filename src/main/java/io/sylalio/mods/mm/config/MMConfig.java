package io.sylalio.mods.mm.config;

import io.sylalio.mods.mm.net.packet.MMConfigSyncPkt;
import io.sylalio.mods.mm.recipe.flex.FlexCost;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** The common config's values as the game reads them, refreshed whenever the config loads. */
@EventBusSubscriber(modid = "mm", bus = EventBusSubscriber.Bus.MOD)
public final class MMConfig {
    public static FlexCost FLEX_COST = FlexCost.LINEAR;
    public static boolean JEI_FLEX_INPUT_COPIES = true;

    private MMConfig() {
    }

    @SubscribeEvent
    public static void onLoad(ModConfigEvent.Loading event) {
        refresh(event.getConfig());
    }

    @SubscribeEvent
    public static void onReload(ModConfigEvent.Reloading event) {
        refresh(event.getConfig());
    }

    private static void refresh(ModConfig config) {
        if (config.getSpec() != MMConfigSetup.COMMON_SPEC) {
            return;
        }
        refresh();
    }

    /** Reads the common config's values again, e.g. after an operator changed one in game. */
    public static void refresh() {
        MMCommonConfig common = MMConfigSetup.COMMON;
        FLEX_COST = FlexCost.of(common.flexCostMode.get(), common.flexCostTable.get());
        JEI_FLEX_INPUT_COPIES = common.jeiFlexInputCopies.get();
    }

    /** Login is on the game bus: each player who joins hears the server's common values. */
    @EventBusSubscriber(modid = "mm")
    public static final class Login {
        private Login() {
        }

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player, MMConfigSyncPkt.current());
            }
        }
    }
}
