// Stand-in for Minecraft's Block: a block type with its default state and shape.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour {
    private final BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The outline; a full cube unless a subclass says otherwise. */
    public VoxelShape shape(BlockState state) {
        return state.isAir() ? Shapes.empty() : Shapes.block();
    }
}
