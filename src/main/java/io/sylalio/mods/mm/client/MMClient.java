package io.sylalio.mods.mm.client;

import io.sylalio.mods.mm.client.fx.FxManager;
import io.sylalio.mods.mm.client.gui.MMConfigScreen;
import io.sylalio.mods.mm.client.tool.MultiblockToolScreen;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerScreen;
import io.sylalio.mods.mm.port.energy.register.EnergyPortScreen;
import io.sylalio.mods.mm.port.fluid.register.FluidPortScreen;
import io.sylalio.mods.mm.port.item.register.ItemPortScreen;
import io.sylalio.mods.mm.setup.MMRegisters;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Client start-up: what the mod hooks into the client's resource reloads, the screens of its menus and its config screen. */
@EventBusSubscriber(modid = "mm", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MMClient {
    private MMClient() {
    }

    /** Effect files are client resources, read again on every resource reload (F3+T too). */
    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) FxManager::reload);
    }

    @SubscribeEvent
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        event.register(MMRegisters.ITEM_PORT_MENU.get(), ItemPortScreen::new);
        event.register(MMRegisters.FLUID_PORT_MENU.get(), FluidPortScreen::new);
        event.register(MMRegisters.ENERGY_PORT_MENU.get(), EnergyPortScreen::new);
        event.register(MMRegisters.CONTROLLER_MENU.get(), MachineControllerScreen::new);
        event.register(MMRegisters.TOOL_MENU.get(), MultiblockToolScreen::new);
    }

    /** The mod list's Config button opens the config screen. */
    public static void registerConfigScreen(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new MMConfigScreen(parent));
    }
}
