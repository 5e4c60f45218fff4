/*
 * Declares the mod's deferred registers under the "mm" namespace and holders for its fixed
 * entries. These are the port and machine menus, the pattern port block with its item and block
 * entity type, the multiblock tool, the effect wand, the linker, and the data components those
 * items carry. Nothing is created when this class loads; each supplier runs only once
 * register(modBus) has attached the registers and the game fills the matching registry. Other code
 * reaches entries through the holders' get(), which is usable only after that. RegistryGroupHolder
 * adds further entries to these same registers.
 */
package io.sylalio.mods.mm.setup;

import com.mojang.serialization.Codec;

import io.sylalio.mods.mm.builder.structure.variant.VariantDistribution;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerMenu;
import io.sylalio.mods.mm.controller.single.register.SingleMachineMenu;
import io.sylalio.mods.mm.networklink.LinkData;
import io.sylalio.mods.mm.networklink.LinkerItem;
import io.sylalio.mods.mm.port.astral.lumen.register.AstralLumenPortMenu;
import io.sylalio.mods.mm.port.astral.starlight.register.AstralStarlightPortMenu;
import io.sylalio.mods.mm.port.botania.mana.register.BotaniaManaPortMenu;
import io.sylalio.mods.mm.pattern.PatternPortBlock;
import io.sylalio.mods.mm.pattern.PatternPortBlockEntity;
import io.sylalio.mods.mm.port.common.AbstractPortMenu;
import io.sylalio.mods.mm.port.energy.register.EnergyPortMenu;
import io.sylalio.mods.mm.port.etheria.ether.register.EtheriaEtherPortMenu;
import io.sylalio.mods.mm.port.fluid.register.FluidPortMenu;
import io.sylalio.mods.mm.port.item.register.ItemPortMenu;
import io.sylalio.mods.mm.port.kinetic.register.CreateKineticPortMenu;
import io.sylalio.mods.mm.port.pneumaticcraft.air.register.PneumaticAirPortMenu;
import io.sylalio.mods.mm.port.thaumaturge.essentia.register.ThaumaturgeEssentiaPortMenu;
import io.sylalio.mods.mm.tool.MultiblockToolItem;
import io.sylalio.mods.mm.tool.MultiblockToolMenu;
import io.sylalio.mods.mm.tool.ToolData;

import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's registers: its blocks, items, block entity types, menu types and data components. */
public final class MMRegisters {
    /**
     * These five registers must stay declared above every holder, because static fields initialise
     * top to bottom and the holders below, including those made by component(), call into them
     * while the class loads.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "mm");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "mm");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "mm");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "mm");
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS = DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "mm");

    /**
     * Each port menu type is built by AbstractPortMenu.type from the menu's constructor, and its
     * id takes the "mm" namespace, e.g. mm:item_port.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ItemPortMenu>> ITEM_PORT_MENU =
        MENUS.register("item_port", () -> AbstractPortMenu.type(ItemPortMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<FluidPortMenu>> FLUID_PORT_MENU =
        MENUS.register("fluid_port", () -> AbstractPortMenu.type(FluidPortMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<EnergyPortMenu>> ENERGY_PORT_MENU =
        MENUS.register("energy_port", () -> AbstractPortMenu.type(EnergyPortMenu::new));
    // Other mods' port menus: registered always, as nothing of the other mod runs until such a port is opened.
    public static final DeferredHolder<MenuType<?>, MenuType<AstralLumenPortMenu>> ASTRAL_LUMEN_PORT_MENU =
        MENUS.register("astral_lumen_port", () -> AbstractPortMenu.type(AstralLumenPortMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<AstralStarlightPortMenu>> ASTRAL_STARLIGHT_PORT_MENU =
        MENUS.register("astral_starlight_port", () -> AbstractPortMenu.type(AstralStarlightPortMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<ThaumaturgeEssentiaPortMenu>> THAUMATURGE_ESSENTIA_PORT_MENU =
        MENUS.register("thaumaturge_essentia_port", () -> AbstractPortMenu.type(ThaumaturgeEssentiaPortMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<EtheriaEtherPortMenu>> ETHERIA_ETHER_PORT_MENU =
        MENUS.register("etheria_ether_port", () -> AbstractPortMenu.type(EtheriaEtherPortMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<BotaniaManaPortMenu>> BOTANIA_MANA_PORT_MENU =
        MENUS.register("botania_mana_port", () -> AbstractPortMenu.type(BotaniaManaPortMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<PneumaticAirPortMenu>> PNEUMATIC_AIR_PORT_MENU =
        MENUS.register("pneumatic_air_port", () -> AbstractPortMenu.type(PneumaticAirPortMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<CreateKineticPortMenu>> CREATE_KINETIC_PORT_MENU =
        MENUS.register("create_kinetic_port", () -> AbstractPortMenu.type(CreateKineticPortMenu::new));

    /**
     * The controller and single-machine menus supply their own MenuType through a static type
     * method.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MachineControllerMenu>> CONTROLLER_MENU =
        MENUS.register("controller", MachineControllerMenu::type);
    public static final DeferredHolder<MenuType<?>, MenuType<SingleMachineMenu>> SINGLE_MACHINE_MENU =
        MENUS.register("single_machine", SingleMachineMenu::type);

    /**
     * The block's item and block entity type reach it with PATTERN_PORT.get() inside their
     * suppliers, which run when those registries fill, so the block must already be registered by
     * then.
     */
    public static final DeferredHolder<Block, PatternPortBlock> PATTERN_PORT = BLOCKS.register("pattern_port", PatternPortBlock::new);
    public static final DeferredHolder<Item, BlockItem> PATTERN_PORT_ITEM =
        ITEMS.register("pattern_port", () -> new BlockItem(PATTERN_PORT.get(), new Item.Properties()));
    /**
     * The type is valid only on the pattern port block; build gets null because no data fixer type
     * is given.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PatternPortBlockEntity>> PATTERN_PORT_BE =
        BLOCK_ENTITY_TYPES.register("pattern_port", () -> BlockEntityType.Builder.of(PatternPortBlockEntity::new, PATTERN_PORT.get()).build(null));

    /**
     * A stack holds one tool, so the data components on it describe a single tool.
     */
    public static final DeferredHolder<Item, MultiblockToolItem> MULTIBLOCK_TOOL =
        ITEMS.register("multiblock_tool", () -> new MultiblockToolItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<MenuType<?>, MenuType<MultiblockToolMenu>> TOOL_MENU =
        MENUS.register("multiblock_tool", MultiblockToolMenu::type);
    /** Used on a formed machine by an operator, opens the effect studio (EffectStudio handles the use). */
    public static final DeferredHolder<Item, Item> EFFECT_WAND = ITEMS.register("effect_wand", () -> new Item(new Item.Properties().stacksTo(1)));

    // The tool's data (see ToolData); each also reaches the client with the stack.
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceLocation>> TOOL_TARGET =
        component("tool_target", ResourceLocation.CODEC, ResourceLocation.STREAM_CODEC);
    /**
     * The rotation is saved as an int and sent as a variable-length int, so small values take
     * fewer bytes.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> TOOL_ROTATION =
        component("tool_rotation", Codec.INT, ByteBufCodecs.VAR_INT);
    /**
     * Tiers and params share one map shape and ToolData's codecs, but as separate components a
     * stack keeps the two maps apart.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Map<ResourceLocation, Map<String, Integer>>>> TOOL_TIERS =
        component("tool_tiers", ToolData.NUMBERS_CODEC, ToolData.NUMBERS_STREAM_CODEC);
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Map<ResourceLocation, Map<String, Integer>>>> TOOL_PARAMS =
        component("tool_params", ToolData.NUMBERS_CODEC, ToolData.NUMBERS_STREAM_CODEC);
    /**
     * Maps each string key to a VariantDistribution choice of id, saved and sent with ToolData's
     * variant codecs.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Map<ResourceLocation, Map<String, VariantDistribution.Choice<ResourceLocation>>>>> TOOL_VARIANTS =
        component("tool_variants", ToolData.VARIANTS_CODEC, ToolData.VARIANTS_STREAM_CODEC);
    /**
     * The tool and the linker each get their own NetworkPos component (this one and
     * LINKER_NETWORK), so the same codecs are registered under two ids.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<LinkData.NetworkPos>> TOOL_NETWORK =
        component("tool_network", LinkData.NetworkPos.CODEC, LinkData.NetworkPos.STREAM_CODEC);
    /**
     * A plain flag, saved and sent as a boolean.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> TOOL_USE_ME =
        component("tool_use_me", Codec.BOOL, ByteBufCodecs.BOOL);
    /**
     * Saved as an int and sent as a variable-length int, like the rotation.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> TOOL_ENERGY =
        component("tool_energy", Codec.INT, ByteBufCodecs.VAR_INT);

    /**
     * Like the tool, the linker stacks to one, so its components describe a single linker.
     */
    public static final DeferredHolder<Item, LinkerItem> LINKER =
        ITEMS.register("linker", () -> new LinkerItem(new Item.Properties().stacksTo(1)));
    // The linker's data (see LinkerItem).
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<LinkData.NetworkPos>> LINKER_NETWORK =
        component("linker_network", LinkData.NetworkPos.CODEC, LinkData.NetworkPos.STREAM_CODEC);
    /**
     * The mode is kept as a plain int, with the same codecs as the tool's rotation and energy.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> LINKER_MODE =
        component("linker_mode", Codec.INT, ByteBufCodecs.VAR_INT);

    /**
     * The class holds only static members.
     */
    private MMRegisters() {
    }

    /**
     * Builds a component type that is both saved with the item stack, through the codec, and sent
     * to clients, through the stream codec; e.g. TOOL_USE_ME pairs Codec.BOOL with
     * ByteBufCodecs.BOOL. The builder runs when the data component registry fills, not when the
     * holder is made.
     */
    private static <T> DeferredHolder<DataComponentType<?>, DataComponentType<T>> component(String name, Codec<T> codec,
                                                                                          StreamCodec<? super FriendlyByteBuf, T> streamCodec) {
        return DATA_COMPONENTS.register(name, () -> DataComponentType.<T>builder().persistent(codec).networkSynchronized(streamCodec).build());
    }

    /**
     * Must be called with the mod event bus before the registry events fire; a register left out
     * here is never filled, and get() on its holders fails.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        MENUS.register(modBus);
        DATA_COMPONENTS.register(modBus);
    }
}
