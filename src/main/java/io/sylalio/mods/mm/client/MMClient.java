/*
 * Wires the mod's client side into NeoForge's mod event bus: the annotation subscribes each static
 * handler, and the bus calls them during client start-up. The reload handler hooks FxManager into
 * resource reloads. The renderer handler gives each registered controller's block entity type a
 * renderer, and the menu handler pairs each registered menu type with its screen constructor.
 * registerConfigScreen carries no subscription, so whoever holds the mod container has to call it.
 */
package io.sylalio.mods.mm.client;

import io.sylalio.mods.mm.client.fx.FxManager;
import io.sylalio.mods.mm.client.gui.MMConfigScreen;
import io.sylalio.mods.mm.client.render.ControllerVisualsRenderer;
import io.sylalio.mods.mm.client.tool.MultiblockToolScreen;
import io.sylalio.mods.mm.controller.MMControllerRegistry;
import io.sylalio.mods.mm.controller.machine.register.ControllerModel;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerScreen;
import io.sylalio.mods.mm.controller.single.register.SingleMachineScreen;
import io.sylalio.mods.mm.port.astral.lumen.register.AstralLumenPortScreen;
import io.sylalio.mods.mm.port.astral.starlight.register.AstralStarlightPortMenu;
import io.sylalio.mods.mm.port.botania.mana.register.BotaniaManaPortMenu;
import io.sylalio.mods.mm.port.common.GaugePortScreen;
import io.sylalio.mods.mm.port.energy.register.EnergyPortMenu;
import io.sylalio.mods.mm.port.etheria.ether.register.EtheriaEtherPortScreen;
import io.sylalio.mods.mm.port.fluid.register.FluidPortScreen;
import io.sylalio.mods.mm.port.item.register.ItemPortScreen;
import io.sylalio.mods.mm.port.kinetic.register.CreateKineticPortMenu;
import io.sylalio.mods.mm.port.pneumaticcraft.air.register.PneumaticAirPortMenu;
import io.sylalio.mods.mm.port.thaumaturge.essentia.register.ThaumaturgeEssentiaPortScreen;
import io.sylalio.mods.mm.setup.MMRegisters;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Client start-up: what the mod hooks into the client's resource reloads, the controllers' renderers,
 * the screens of its menus and its config screen.
 */
@EventBusSubscriber(modid = "mm", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MMClient {
    /**
     * Static handlers only; never instantiated.
     */
    private MMClient() {
    }

    /** Effect files are client resources, read again on every resource reload (F3+T too). */
    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast picks the single-method reload listener interface so the method reference
        // FxManager::reload fits it; the listener then runs on each client resource reload.
        event.registerReloadListener((ResourceManagerReloadListener) FxManager::reload);
    }

    /** Every controller's machine visuals draw through its block entity renderer. */
    @SubscribeEvent
    @SuppressWarnings("unchecked")
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Runs once per controller model in the registry, so a controller added there gets a
        // renderer with no change here.
        for (ControllerModel controller : MMControllerRegistry.controllers()) {
            // The registry holds the block entity type without its concrete type argument; the
            // unchecked cast, silenced above, assumes every controller's type makes
            // MachineControllerBlockEntity instances.
            BlockEntityType<MachineControllerBlockEntity> type =
                (BlockEntityType<MachineControllerBlockEntity>) MMControllerRegistry.group(controller).getBe().get();
            // The provider ignores its context and makes a fresh renderer each time it is called.
            event.registerBlockEntityRenderer(type, context -> new ControllerVisualsRenderer());
        }
    }

    /**
     * A menu type with no screen registered here has nothing on the client to open it with.
     */
    @SubscribeEvent
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        event.register(MMRegisters.ITEM_PORT_MENU.get(), ItemPortScreen::new);
        event.register(MMRegisters.FLUID_PORT_MENU.get(), FluidPortScreen::new);
        // Energy, starlight, mana, air and kinetic ports share the generic gauge screen, named
        // with their menu type; the other menus have screens of their own.
        event.register(MMRegisters.ENERGY_PORT_MENU.get(), GaugePortScreen<EnergyPortMenu>::new);
        event.register(MMRegisters.ASTRAL_LUMEN_PORT_MENU.get(), AstralLumenPortScreen::new);
        event.register(MMRegisters.ASTRAL_STARLIGHT_PORT_MENU.get(), GaugePortScreen<AstralStarlightPortMenu>::new);
        event.register(MMRegisters.THAUMATURGE_ESSENTIA_PORT_MENU.get(), ThaumaturgeEssentiaPortScreen::new);
        event.register(MMRegisters.ETHERIA_ETHER_PORT_MENU.get(), EtheriaEtherPortScreen::new);
        event.register(MMRegisters.BOTANIA_MANA_PORT_MENU.get(), GaugePortScreen<BotaniaManaPortMenu>::new);
        event.register(MMRegisters.PNEUMATIC_AIR_PORT_MENU.get(), GaugePortScreen<PneumaticAirPortMenu>::new);
        event.register(MMRegisters.CREATE_KINETIC_PORT_MENU.get(), GaugePortScreen<CreateKineticPortMenu>::new);
        event.register(MMRegisters.CONTROLLER_MENU.get(), MachineControllerScreen::new);
        event.register(MMRegisters.TOOL_MENU.get(), MultiblockToolScreen::new);
        event.register(MMRegisters.SINGLE_MACHINE_MENU.get(), SingleMachineScreen::new);
    }

    /** The mod list's Config button opens the config screen. */
    public static void registerConfigScreen(ModContainer container) {
        // The factory ignores the mod argument and hands the screen its parent, which onClose
        // returns to.
        container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new MMConfigScreen(parent));
    }
}
