// Stand-in for AE2's start-up: registers its wireless access point, a block of a grid.
package appeng.core;

import appeng.blockentity.networking.WirelessAccessPointBlockEntity;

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

public final class AppEng {
    private static final ResourceLocation ACCESS_POINT = ResourceLocation.fromNamespaceAndPath("ae2", "wireless_access_point");

    private AppEng() {
    }

    /**
     * Registers only the access point's block, item and block entity type, with default block
     * properties, while AE2 registers all its content.
     */
    public static void start() {
        Block accessPoint = Registry.register(BuiltInRegistries.BLOCK, ACCESS_POINT, new WirelessAccessPoint());
        Registry.register(BuiltInRegistries.ITEM, ACCESS_POINT, new BlockItem(accessPoint, new Item.Properties()));
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ACCESS_POINT, BlockEntityType.Builder.of(
            (pos, state) -> new WirelessAccessPointBlockEntity(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ACCESS_POINT), pos, state), accessPoint).build(null));
    }

    static final class WirelessAccessPoint extends Block implements EntityBlock {
        WirelessAccessPoint() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ACCESS_POINT).create(pos, state);
        }
    }
}
