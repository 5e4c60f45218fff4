// Stand-in for FramedBlocks' start-up: registers its framed cube, a block that takes a camo.
package xfacthd.framedblocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity;

/**
 * Only a framed cube is registered, with its item and block entity type, with default block
 * properties, whereas FramedBlocks registers many framed shapes.
 */
public final class FramedBlocks {
    private static final ResourceLocation CUBE = ResourceLocation.fromNamespaceAndPath("framedblocks", "framed_cube");

    private FramedBlocks() {
    }

    public static void start() {
        Block cube = Registry.register(BuiltInRegistries.BLOCK, CUBE, new FramedCube());
        Registry.register(BuiltInRegistries.ITEM, CUBE, new BlockItem(cube, new Item.Properties()));
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, CUBE, BlockEntityType.Builder.of(
            (pos, state) -> new FramedBlockEntity(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(CUBE), pos, state), cube).build(null));
    }

    static final class FramedCube extends Block implements EntityBlock {
        FramedCube() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return BuiltInRegistries.BLOCK_ENTITY_TYPE.get(CUBE).create(pos, state);
        }
    }
}
