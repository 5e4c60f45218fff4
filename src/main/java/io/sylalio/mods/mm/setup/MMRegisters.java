package io.sylalio.mods.mm.setup;

import io.sylalio.mods.mm.controller.machine.register.MachineControllerMenu;
import io.sylalio.mods.mm.controller.single.register.SingleMachineMenu;
import io.sylalio.mods.mm.pattern.PatternPortBlock;
import io.sylalio.mods.mm.pattern.PatternPortBlockEntity;
import io.sylalio.mods.mm.port.common.AbstractPortMenu;
import io.sylalio.mods.mm.port.energy.register.EnergyPortMenu;
import io.sylalio.mods.mm.port.fluid.register.FluidPortMenu;
import io.sylalio.mods.mm.port.item.register.ItemPortMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's registers: its blocks, items, block entity types and menu types. */
public final class MMRegisters {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "mm");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "mm");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "mm");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "mm");

    public static final DeferredHolder<MenuType<?>, MenuType<ItemPortMenu>> ITEM_PORT_MENU =
        MENUS.register("item_port", () -> AbstractPortMenu.type(ItemPortMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<FluidPortMenu>> FLUID_PORT_MENU =
        MENUS.register("fluid_port", () -> AbstractPortMenu.type(FluidPortMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<EnergyPortMenu>> ENERGY_PORT_MENU =
        MENUS.register("energy_port", () -> AbstractPortMenu.type(EnergyPortMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<MachineControllerMenu>> CONTROLLER_MENU =
        MENUS.register("controller", MachineControllerMenu::type);
    public static final DeferredHolder<MenuType<?>, MenuType<SingleMachineMenu>> SINGLE_MACHINE_MENU =
        MENUS.register("single_machine", SingleMachineMenu::type);

    public static final DeferredHolder<Block, PatternPortBlock> PATTERN_PORT = BLOCKS.register("pattern_port", PatternPortBlock::new);
    public static final DeferredHolder<Item, BlockItem> PATTERN_PORT_ITEM =
        ITEMS.register("pattern_port", () -> new BlockItem(PATTERN_PORT.get(), new Item.Properties()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PatternPortBlockEntity>> PATTERN_PORT_BE =
        BLOCK_ENTITY_TYPES.register("pattern_port", () -> BlockEntityType.Builder.of(PatternPortBlockEntity::new, PATTERN_PORT.get()).build(null));

    private MMRegisters() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        MENUS.register(modBus);
    }
}
