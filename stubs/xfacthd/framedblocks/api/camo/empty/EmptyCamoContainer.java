// Stand-in for FramedBlocks' EmptyCamoContainer: a bare face.
package xfacthd.framedblocks.api.camo.empty;

import xfacthd.framedblocks.api.camo.CamoContainer;
import xfacthd.framedblocks.api.camo.block.BlockCamoContent;
import xfacthd.framedblocks.api.camo.block.SimpleBlockCamoContainerFactory;

/**
 * The empty camo here holds null content and reports the simple-block factory, where FramedBlocks
 * uses its own empty content and factory.
 */
public final class EmptyCamoContainer extends CamoContainer<BlockCamoContent, SimpleBlockCamoContainerFactory> {
    public static final EmptyCamoContainer EMPTY = new EmptyCamoContainer();

    private EmptyCamoContainer() {
        super(null);
    }

    @Override
    public SimpleBlockCamoContainerFactory getFactory() {
        return SimpleBlockCamoContainerFactory.INSTANCE;
    }
}
