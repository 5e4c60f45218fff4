// Stand-in for Create's start-up: registers its creative motor, a block that turns at the speed set on it.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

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

public final class Create {
    private static final ResourceLocation MOTOR = ResourceLocation.fromNamespaceAndPath("create", "creative_motor");

    private Create() {
    }

    public static void start() {
        Block motor = Registry.register(BuiltInRegistries.BLOCK, MOTOR, new CreativeMotor());
        Registry.register(BuiltInRegistries.ITEM, MOTOR, new BlockItem(motor, new Item.Properties()));
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, MOTOR, BlockEntityType.Builder.of(
            (pos, state) -> new KineticBlockEntity(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(MOTOR), pos, state), motor).build(null));
    }

    /**
     * Unlike Create's creative motor, which generates its set speed, this block generates nothing:
     * its entity's speed starts at zero and changes only through setSpeed.
     */
    static final class CreativeMotor extends Block implements EntityBlock {
        CreativeMotor() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return BuiltInRegistries.BLOCK_ENTITY_TYPE.get(MOTOR).create(pos, state);
        }
    }
}
