// Stand-in for FramedBlocks' SimpleBlockCamoContainerFactory: camos of plain blocks, from their block items.
package xfacthd.framedblocks.api.camo.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import xfacthd.framedblocks.api.camo.CamoContainerFactory;

/**
 * Any block item gives a camo of its block's default state, with none of the validity checks
 * FramedBlocks makes; only the block id is saved, so loading always restores the default state.
 */
public class SimpleBlockCamoContainerFactory extends CamoContainerFactory<SimpleBlockCamoContainer> {
    public static final SimpleBlockCamoContainerFactory INSTANCE = new SimpleBlockCamoContainerFactory();

    @Nullable
    @Override
    public SimpleBlockCamoContainer applyCamo(Level level, BlockPos pos, Player player, ItemStack stack) {
        return stack.getItem() instanceof BlockItem item ? new SimpleBlockCamoContainer(item.getBlock().defaultBlockState(), this) : null;
    }

    @Override
    public void writeToDisk(CompoundTag tag, SimpleBlockCamoContainer container) {
        tag.putString("block", BuiltInRegistries.BLOCK.getKey(container.getContent().getAsBlockState().getBlock()).toString());
    }

    @Override
    public SimpleBlockCamoContainer readFromDisk(CompoundTag tag) {
        return new SimpleBlockCamoContainer(BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("block"))).defaultBlockState(), this);
    }
}
