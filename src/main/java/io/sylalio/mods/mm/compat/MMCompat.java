/*
 * Registers or unregisters, for each optional mod, the port types, recipe conditions, ME grid
 * access, KubeJS bridge and block capabilities this mod offers for it, deciding each time from the
 * loaded mod list. register runs at start-up before port definitions are read, setup at common
 * set-up, defineScriptPorts after the definitions are read, and portCapabilities whenever its
 * caller asks. Registrations are built through suppliers that are only invoked when the mod is
 * present, so that mod's classes are reached only then. When the mod is absent, the id is removed
 * instead, so nothing registered by an earlier call is left behind.
 */
package io.sylalio.mods.mm.compat;

import com.google.gson.JsonObject;

import hellfirepvp.astralsorcery.common.lumen.ILumenHandler;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.builder.me.MeAccessFactory;
import io.sylalio.mods.mm.cap.MekCapabilities;
import io.sylalio.mods.mm.cap.ThaumaturgeCapabilities;
import io.sylalio.mods.mm.compat.ae2.linker.Ae2MeAccess;
import io.sylalio.mods.mm.compat.interop.MMInteropManager;
import io.sylalio.mods.mm.compat.kjs.KubeJSFlexOutputs;
import io.sylalio.mods.mm.compat.kjs.MMKubeJSEvents;
import io.sylalio.mods.mm.compat.kjs.event.PortsEventJS;
import io.sylalio.mods.mm.port.MMPortRegistry;
import io.sylalio.mods.mm.port.MMPortRegistry.PortType;
import io.sylalio.mods.mm.port.astral.lumen.AstralLumenPortParser;
import io.sylalio.mods.mm.port.astral.lumen.register.AstralLumenPortBlockEntity;
import io.sylalio.mods.mm.port.astral.lumen.register.AstralLumenPortBlockItem;
import io.sylalio.mods.mm.port.astral.starlight.AstralStarlightPortParser;
import io.sylalio.mods.mm.port.astral.starlight.register.AstralStarlightPortBlockEntity;
import io.sylalio.mods.mm.port.astral.starlight.register.AstralStarlightPortBlockItem;
import io.sylalio.mods.mm.port.botania.mana.BotaniaManaPortParser;
import io.sylalio.mods.mm.port.botania.mana.register.BotaniaManaPortBlockEntity;
import io.sylalio.mods.mm.port.botania.mana.register.BotaniaManaPortBlockItem;
import io.sylalio.mods.mm.port.etheria.ether.EtheriaEtherPortParser;
import io.sylalio.mods.mm.port.etheria.ether.register.EtheriaEtherPortBlockEntity;
import io.sylalio.mods.mm.port.etheria.ether.register.EtheriaEtherPortBlockItem;
import io.sylalio.mods.mm.port.kinetic.CreateKineticPortParser;
import io.sylalio.mods.mm.port.kinetic.register.CreateKineticPortBlockEntity;
import io.sylalio.mods.mm.port.kinetic.register.CreateKineticPortBlockItem;
import io.sylalio.mods.mm.port.mekanism.chemical.MekanismChemicalPortParser;
import io.sylalio.mods.mm.port.mekanism.gas.MekanismGasPortStorageFactory;
import io.sylalio.mods.mm.port.mekanism.infuse.MekanismInfusePortStorageFactory;
import io.sylalio.mods.mm.port.mekanism.pigment.MekanismPigmentPortStorageFactory;
import io.sylalio.mods.mm.port.mekanism.slurry.MekanismSlurryPortStorageFactory;
import io.sylalio.mods.mm.port.pneumaticcraft.air.PneumaticAirPortParser;
import io.sylalio.mods.mm.port.pneumaticcraft.air.register.PneumaticAirPortBlockEntity;
import io.sylalio.mods.mm.port.pneumaticcraft.air.register.PneumaticAirPortBlockItem;
import io.sylalio.mods.mm.port.thaumaturge.essentia.ThaumaturgeEssentiaPortParser;
import io.sylalio.mods.mm.port.thaumaturge.essentia.register.ThaumaturgeEssentiaPortBlockEntity;
import io.sylalio.mods.mm.port.thaumaturge.essentia.register.ThaumaturgeEssentiaPortBlockItem;
import io.sylalio.mods.mm.recipe.MMRecipeRegistry;
import io.sylalio.mods.mm.recipe.condition.IRecipeCondition;
import io.sylalio.mods.mm.recipe.condition.astral.AstralConstellationRecipeCondition;
import io.sylalio.mods.mm.recipe.condition.astral.AstralEclipseRecipeCondition;
import io.sylalio.mods.mm.recipe.condition.thaumaturge.AuraRecipeCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import me.desht.pneumaticcraft.api.PNCCapabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

import vazkii.botania.api.BotaniaForgeCapabilities;

/**
 * What the mod adds for other mods: their port types, recipe conditions, the capabilities their blocks
 * reach ports through, the KubeJS bridge and AE2's grid linking. Each is there only while its mod is
 * loaded, since their storages and conditions call that mod's classes; set anew at every start.
 */
public final class MMCompat {
    private MMCompat() {
    }

    private static boolean loaded(String mod) {
        // Asked fresh on every call rather than cached, so each helper below reflects the mod list
        // as it stands when it runs.
        return ModList.get().isLoaded(mod);
    }

    /** At start-up, before the port definitions are read. */
    public static void register() {
        // One lookup feeds both Astral Sorcery port types and both of its recipe conditions, so
        // they are always registered or removed together.
        boolean astral = loaded("astralsorcery");
        port(astral, Ref.Ports.ASTRAL_LUMEN,
            () -> new PortType(new AstralLumenPortParser(), AstralLumenPortBlockEntity::new, AstralLumenPortBlockItem::new));
        port(astral, Ref.Ports.ASTRAL_STARLIGHT,
            () -> new PortType(new AstralStarlightPortParser(), AstralStarlightPortBlockEntity::new, AstralStarlightPortBlockItem::new));
        // The supplier yields the parse method reference itself; condition only calls get() when
        // the mod is loaded, so the condition class is left untouched otherwise.
        condition(astral, Ref.id("astral_constellation"), () -> AstralConstellationRecipeCondition::parse);
        condition(astral, Ref.id("astral_eclipse"), () -> AstralEclipseRecipeCondition::parse);
        boolean thaumaturge = loaded("thaumaturge");
        port(thaumaturge, Ref.Ports.THAUMATURGE_ESSENTIA, () -> new PortType(new ThaumaturgeEssentiaPortParser(),
            ThaumaturgeEssentiaPortBlockEntity::new, ThaumaturgeEssentiaPortBlockItem::new));
        condition(thaumaturge, Ref.id("aura"), () -> AuraRecipeCondition::parse);
        port(loaded("etheria"), Ref.Ports.ETHERIA_ETHER,
            () -> new PortType(new EtheriaEtherPortParser(), EtheriaEtherPortBlockEntity::new, EtheriaEtherPortBlockItem::new));
        port(loaded("botania"), Ref.Ports.BOTANIA_MANA,
            () -> new PortType(new BotaniaManaPortParser(), BotaniaManaPortBlockEntity::new, BotaniaManaPortBlockItem::new));
        port(loaded("pneumaticcraft"), Ref.Ports.PNEUMATIC_AIR,
            () -> new PortType(new PneumaticAirPortParser(), PneumaticAirPortBlockEntity::new, PneumaticAirPortBlockItem::new));
        port(loaded("create"), Ref.Ports.CREATE_KINETIC,
            () -> new PortType(new CreateKineticPortParser(), CreateKineticPortBlockEntity::new, CreateKineticPortBlockItem::new));
        // The four Mekanism chemical port types share one parser factory and differ only in their
        // id and the storage factory handed to it.
        boolean mekanism = loaded("mekanism");
        port(mekanism, Ref.Ports.MEKANISM_GAS, () -> MekanismChemicalPortParser.type(Ref.Ports.MEKANISM_GAS, MekanismGasPortStorageFactory::new));
        port(mekanism, Ref.Ports.MEKANISM_INFUSE,
            () -> MekanismChemicalPortParser.type(Ref.Ports.MEKANISM_INFUSE, MekanismInfusePortStorageFactory::new));
        port(mekanism, Ref.Ports.MEKANISM_PIGMENT,
            () -> MekanismChemicalPortParser.type(Ref.Ports.MEKANISM_PIGMENT, MekanismPigmentPortStorageFactory::new));
        port(mekanism, Ref.Ports.MEKANISM_SLURRY,
            () -> MekanismChemicalPortParser.type(Ref.Ports.MEKANISM_SLURRY, MekanismSlurryPortStorageFactory::new));
        // Assigned in both branches, so a call without KubeJS clears any bridge an earlier call
        // set up.
        MMInteropManager.KUBEJS = loaded("kubejs") ? Optional.of(new KubeJSFlexOutputs()) : Optional.empty();
    }

    /**
     * At common set-up, once the items are registered: AE2's wireless access point may link the linker and the tool
     * to its grid, and the tool reaches the linked grid's storage.
     */
    public static void setup(FMLCommonSetupEvent event) {
        // With AE2 loaded, its access registers itself; otherwise MeAccessFactory is handed null
        // in place of an AE2 access, so the factory is set on every set-up either way.
        if (loaded("ae2")) {
            Ae2MeAccess.register();
        } else {
            MeAccessFactory.register(null);
        }
    }

    /** After the port definitions are read: the ports startup scripts define. */
    public static void defineScriptPorts() {
        // The ports event is only posted when KubeJS is loaded, because PortsEventJS and the event
        // handle are KubeJS types; it has to follow the definition read, as startup scripts add to
        // what was read.
        if (loaded("kubejs")) {
            MMKubeJSEvents.PORTS.post(new PortsEventJS());
        }
    }

    /** The block capabilities of the loaded mods that ports offer. */
    public static List<BlockCapability<?, @Nullable Direction>> portCapabilities() {
        // A new list is built on each call in a fixed order: Astral Sorcery, Thaumaturge, Botania,
        // PneumaticCraft, Mekanism. It is empty when none of those five is loaded. Thaumaturge
        // adds three capabilities, and each of the others adds one.
        List<BlockCapability<?, @Nullable Direction>> capabilities = new ArrayList<>();
        if (loaded("astralsorcery")) {
            capabilities.add(ILumenHandler.BLOCK);
        }
        if (loaded("thaumaturge")) {
            capabilities.addAll(List.of(ThaumaturgeCapabilities.ESSENTIA_CONDUIT, ThaumaturgeCapabilities.ESSENTIA_STORAGE,
                ThaumaturgeCapabilities.ESSENTIA_CONTAINER));
        }
        if (loaded("botania")) {
            capabilities.add(BotaniaForgeCapabilities.MANA_RECEIVER);
        }
        if (loaded("pneumaticcraft")) {
            capabilities.add(PNCCapabilities.AIR_HANDLER_MACHINE);
        }
        if (loaded("mekanism")) {
            capabilities.add(MekCapabilities.CHEMICAL);
        }
        return capabilities;
    }

    /**
     * Calls type.get() only when the mod is loaded, so the port type, its parser, its block entity
     * and its item are never built without their mod. Otherwise the id is unregistered, so a type
     * that an earlier register call left in place goes away.
     */
    private static void port(boolean loaded, ResourceLocation id, Supplier<PortType> type) {
        if (loaded) {
            MMPortRegistry.register(id, type.get());
        } else {
            MMPortRegistry.unregister(id);
        }
    }

    /**
     * Follows the same rule for recipe conditions: the parser is only obtained and registered when
     * the mod is loaded, and the condition id is removed when it is not.
     */
    private static void condition(boolean loaded, ResourceLocation id, Supplier<Function<JsonObject, IRecipeCondition>> parser) {
        if (loaded) {
            MMRecipeRegistry.registerCondition(id, parser.get());
        } else {
            MMRecipeRegistry.unregisterCondition(id);
        }
    }
}
