package io.sylalio.mods.mm.client;

import io.sylalio.mods.mm.client.fx.FxManager;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** Client start-up: what the mod hooks into the client's resource reloads. */
@EventBusSubscriber(modid = "mm", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MMClient {
    private MMClient() {
    }

    /** Effect files are client resources, read again on every resource reload (F3+T too). */
    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) FxManager::reload);
    }
}
