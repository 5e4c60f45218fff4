// Stand-in for FramedBlocks' CamoContainerHelper: the factory a stack's camo comes from, and camos as tags.
package xfacthd.framedblocks.api.camo;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import xfacthd.framedblocks.api.camo.block.SimpleBlockCamoContainerFactory;
import xfacthd.framedblocks.api.camo.empty.EmptyCamoContainer;

public final class CamoContainerHelper {
    private CamoContainerHelper() {
    }

    /** Block items of plain blocks (no block entity) make simple block camos; other items make none. */
    @Nullable
    public static CamoContainerFactory<?> findCamoFactory(ItemStack stack) {
        if (stack.getItem() instanceof BlockItem item && !item.getBlock().defaultBlockState().hasBlockEntity()) {
            return SimpleBlockCamoContainerFactory.INSTANCE;
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CompoundTag writeToDisk(CamoContainer<?, ?> container) {
        CompoundTag tag = new CompoundTag();
        if (!container.isEmpty()) {
            tag.putString("type", "simple_block");
            ((CamoContainerFactory) container.getFactory()).writeToDisk(tag, container);
        }
        return tag;
    }

    public static CamoContainer<?, ?> readFromDisk(CompoundTag tag) {
        return tag.getString("type").equals("simple_block") ? SimpleBlockCamoContainerFactory.INSTANCE.readFromDisk(tag) : EmptyCamoContainer.EMPTY;
    }
}
