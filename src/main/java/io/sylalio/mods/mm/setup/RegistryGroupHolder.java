package io.sylalio.mods.mm.setup;

import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The registered block, item and block entity type of one port definition. */
@Getter
@AllArgsConstructor
public class RegistryGroupHolder {
    private final Supplier<Block> block;
    private final Supplier<Item> item;
    private final Supplier<BlockEntityType<?>> be;
}
