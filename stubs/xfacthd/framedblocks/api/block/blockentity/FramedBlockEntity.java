// Stand-in for FramedBlocks' FramedBlockEntity: a framed block's camo, saved with it and sent to clients.
package xfacthd.framedblocks.api.block.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.camo.CamoContainer;
import xfacthd.framedblocks.api.camo.CamoContainerHelper;
import xfacthd.framedblocks.api.camo.empty.EmptyCamoContainer;

public class FramedBlockEntity extends BlockEntity {
    private CamoContainer<?, ?> camo = EmptyCamoContainer.EMPTY;

    public FramedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public CamoContainer<?, ?> getCamo() {
        return camo;
    }

    /** A single framed block has one camo, whichever face is asked for. */
    public void setCamo(CamoContainer<?, ?> camo, boolean secondary) {
        this.camo = camo;
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("camo", CamoContainerHelper.writeToDisk(camo));
    }

    /** Public in FramedBlocks, so previews can load camos into a block entity that stands nowhere. */
    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("camo")) {
            camo = CamoContainerHelper.readFromDisk(tag.getCompound("camo"));
        }
    }
}
