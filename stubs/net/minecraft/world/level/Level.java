// Stand-in for Minecraft's Level: block states by position, and the game time.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level implements BlockAndTintGetter {
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final boolean clientSide;
    protected long gameTime;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (state.isAir()) states.remove(pos);
        else states.put(pos.immutable(), state);
        return true;
    }

    /** One game tick. */
    public void tick() {
        gameTime++;
    }
}
