// Stand-in for FramedBlocks' BlockCamoContent: a block state shown as camo.
package xfacthd.framedblocks.api.camo.block;

import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.camo.CamoContent;

public record BlockCamoContent(BlockState state) implements CamoContent<BlockCamoContent> {
    @Override
    public BlockState getAsBlockState() {
        return state;
    }
}
