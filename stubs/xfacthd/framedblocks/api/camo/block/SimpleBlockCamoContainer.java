// Stand-in for FramedBlocks' SimpleBlockCamoContainer: a plain block's state as camo.
package xfacthd.framedblocks.api.camo.block;

import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.camo.CamoContainer;

/**
 * Holds a single block state as camo content, together with the factory that made it.
 */
public class SimpleBlockCamoContainer extends CamoContainer<BlockCamoContent, SimpleBlockCamoContainerFactory> {
    private final SimpleBlockCamoContainerFactory factory;

    public SimpleBlockCamoContainer(BlockState state, SimpleBlockCamoContainerFactory factory) {
        super(new BlockCamoContent(state));
        this.factory = factory;
    }

    @Override
    public SimpleBlockCamoContainerFactory getFactory() {
        return factory;
    }
}
