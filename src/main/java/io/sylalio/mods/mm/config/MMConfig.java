package io.sylalio.mods.mm.config;

import io.sylalio.mods.mm.recipe.flex.FlexCost;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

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
        MMCommonConfig common = MMConfigSetup.COMMON;
        FLEX_COST = FlexCost.of(common.flexCostMode.get(), common.flexCostTable.get());
        JEI_FLEX_INPUT_COPIES = common.jeiFlexInputCopies.get();
    }
}
