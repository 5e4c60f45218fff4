// Stand-in for FramedBlocks' CamoContent: what a camo shows.
package xfacthd.framedblocks.api.camo;

import net.minecraft.world.level.block.state.BlockState;

public interface CamoContent<C extends CamoContent<C>> {
    BlockState getAsBlockState();
}
