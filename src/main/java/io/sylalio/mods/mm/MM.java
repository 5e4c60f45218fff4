package io.sylalio.mods.mm;

import io.sylalio.mods.mm.builder.structure.BuildableStructureRegistry;
import io.sylalio.mods.mm.builder.structure.variant.VariantRulesLoader;
import io.sylalio.mods.mm.client.MMClient;
import io.sylalio.mods.mm.client.tool.ClientMeStock;
import io.sylalio.mods.mm.compat.MMCompat;
import io.sylalio.mods.mm.config.MMConfigSetup;
import io.sylalio.mods.mm.controller.MMControllerRegistry;
import io.sylalio.mods.mm.piece.modifier.MMStructurePieceModifierRegistry;
import io.sylalio.mods.mm.piece.modifier.framed.FramedCamoStructurePieceModifierType;
import io.sylalio.mods.mm.port.MMPortRegistry;
import io.sylalio.mods.mm.recipe.MachineRecipeManager;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.structure.attachment.visuals.StructureEffects;
import io.sylalio.mods.mm.util.ItemComponentUtil;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

/**
 * The mod's entry point. Registers what the mod owns; subscribers marked
 * {@code @EventBusSubscriber(modid = "mm")} are picked up on their own.
 */
@Mod("mm")
public final class MM {
    public MM(IEventBus modBus, ModContainer container) {
        MMConfigSetup.register(container);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Client code, named only on the client.
            MMClient.registerConfigScreen(container);
            ClientMeStock.register();
        }
        // Each port and controller definition is its own block, and blocks are only registered at start-up.
        MMCompat.register();
        MMPortRegistry.loadPorts(FMLPaths.CONFIGDIR.get().resolve("mm").resolve("ports"));
        MMCompat.defineScriptPorts();
        MMControllerRegistry.loadControllers(FMLPaths.CONFIGDIR.get().resolve("mm").resolve("controllers"));
        MMRegisters.register(modBus);
        modBus.addListener(MMCompat::setup);
        MMStructurePieceModifierRegistry.register(Ref.id("framed_camo"), new FramedCamoStructurePieceModifierType());
        NeoForge.EVENT_BUS.addListener(MM::onAddReloadListeners);
        Ref.LOG.info("MM starting");
    }

    /** Data pack folders the server reads on every reload. */
    private static void onAddReloadListeners(AddReloadListenerEvent event) {
        // Item components in pack JSON may name registry entries, so parsing needs the server's registries.
        ItemComponentUtil.setRegistries(event.getRegistryAccess());
        event.addListener(new VariantRulesLoader());
        event.addListener(new MachineRecipeManager());
        event.addListener(new StructureManager());
        event.addListener(new StructureEffects());
        event.addListener(BuildableStructureRegistry.reloadListener());
    }
}
