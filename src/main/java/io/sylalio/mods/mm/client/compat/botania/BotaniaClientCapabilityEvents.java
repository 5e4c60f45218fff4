/*
 * Client-side mod-bus listener that, during capability registration, passes the event to
 * BotaniaManaPortWandHud only when the botania mod is loaded, so nothing Botania-specific is
 * registered without it; the class is a non-instantiable holder for that static handler.
 */
package io.sylalio.mods.mm.client.compat.botania;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

@EventBusSubscriber(modid = "mm", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class BotaniaClientCapabilityEvents {
    private BotaniaClientCapabilityEvents() {
    }

    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        if (ModList.get().isLoaded("botania")) {
            BotaniaManaPortWandHud.register(event);
        }
    }
}
