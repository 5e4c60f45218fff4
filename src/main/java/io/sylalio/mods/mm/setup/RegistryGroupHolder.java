package io.sylalio.mods.mm.setup;

import java.util.function.Function;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The registered block, item and block entity type of one port or controller definition. */
@Getter
@AllArgsConstructor
public class RegistryGroupHolder {
    private final Supplier<Block> block;
    private final Supplier<Item> item;
    private final Supplier<BlockEntityType<?>> be;

    /** Registers a block, its item and its block entity type under the id, each made knowing the group. */
    public static RegistryGroupHolder register(ResourceLocation id, Function<RegistryGroupHolder, Block> block,
                                               Function<RegistryGroupHolder, Item> item,
                                               Function<RegistryGroupHolder, BlockEntityType.BlockEntitySupplier<?>> blockEntity) {
        RegistryGroupHolder group = new RegistryGroupHolder(() -> BuiltInRegistries.BLOCK.get(id),
            () -> BuiltInRegistries.ITEM.get(id), () -> BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id));
        MMRegisters.BLOCKS.register(id.getPath(), () -> block.apply(group));
        MMRegisters.ITEMS.register(id.getPath(), () -> item.apply(group));
        MMRegisters.BLOCK_ENTITY_TYPES.register(id.getPath(), () -> BlockEntityType.Builder.of(blockEntity.apply(group),
            group.getBlock().get()).build(null));
        return group;
    }
}
