// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and its runs use.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().air());

    private Blocks() {
    }
}
