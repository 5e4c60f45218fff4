// Stand-in for FramedBlocks' IFramedDoubleBlockEntity: a framed block made of two parts, each with its camo.
package xfacthd.framedblocks.api.block.blockentity;

import xfacthd.framedblocks.api.camo.CamoContainer;

public interface IFramedDoubleBlockEntity {
    CamoContainer<?, ?> getCamoTwo();
}
