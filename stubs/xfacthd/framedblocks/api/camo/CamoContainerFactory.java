// Stand-in for FramedBlocks' CamoContainerFactory: turns a stack into a camo, and camos into tags and back.
package xfacthd.framedblocks.api.camo;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class CamoContainerFactory<T extends CamoContainer<?, ?>> {
    /** The camo the stack makes on the block at pos, or null when the stack can't be one. */
    @Nullable
    public abstract T applyCamo(Level level, BlockPos pos, Player player, ItemStack stack);

    public abstract void writeToDisk(CompoundTag tag, T container);

    public abstract T readFromDisk(CompoundTag tag);
}
