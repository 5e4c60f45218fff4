/*
 * Reads and writes Framed Blocks camouflage on a block entity at a position. Each method first
 * requires a FramedBlockEntity there and otherwise returns false, null or does nothing. The
 * secondary flag selects the second camo container, which only double block entities have. preview
 * turns a list of camo blocks into saved containers and loads them in one tag, while apply lets
 * the factory for a held stack build the container and sets it on the chosen face.
 */
package io.sylalio.mods.mm.compat.framedblocks;

import io.sylalio.mods.mm.builder.FramedCamo;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

import xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity;
import xfacthd.framedblocks.api.block.blockentity.IFramedDoubleBlockEntity;
import xfacthd.framedblocks.api.camo.CamoContainer;
import xfacthd.framedblocks.api.camo.CamoContainerFactory;
import xfacthd.framedblocks.api.camo.CamoContainerHelper;
import xfacthd.framedblocks.api.camo.block.SimpleBlockCamoContainer;
import xfacthd.framedblocks.api.camo.block.SimpleBlockCamoContainerFactory;

/**
 * Direct Framed Blocks API calls — referenced only from {@link FramedCamos} behind its mod check.
 */
final class FramedBlocksCamoApplier {

    private FramedBlocksCamoApplier() {
    }

    /**
     * A face counts as bare only when its container exists and is empty, so a missing block entity
     * or a secondary face on a single block gives false.
     */
    static boolean bare(Level level, BlockPos pos, boolean secondary) {
        if (!(level.getBlockEntity(pos) instanceof FramedBlockEntity fbe)) return false;
        var container = secondary
                ? (fbe instanceof IFramedDoubleBlockEntity dbe ? dbe.getCamoTwo() : null)
                : fbe.getCamo();
        return container != null && container.isEmpty();
    }

    /** The block currently camouflaging the face, or null when the FBE is absent or bare. */
    @Nullable
    static Block camoBlock(Level level, BlockPos pos, boolean secondary) {
        if (!(level.getBlockEntity(pos) instanceof FramedBlockEntity fbe)) return null;
        // A secondary face on a block entity that is not double yields a null container, which
        // becomes a null result below.
        CamoContainer<?, ?> container = secondary
                ? (fbe instanceof IFramedDoubleBlockEntity dbe ? dbe.getCamoTwo() : null)
                : fbe.getCamo();
        if (container == null || container.isEmpty()) return null;
        return container.getContent().getAsBlockState().getBlock();
    }

    /** Writes each camo as a simple block container into a tag and loads it into the preview BE. */
    static void preview(BlockEntity be, List<FramedCamo> camos) {
        if (!(be instanceof FramedBlockEntity fbe)) return;
        CompoundTag tag = new CompoundTag();
        for (FramedCamo camo : camos) {
            // The factory is looked up from an item stack of the camo block; only blocks that
            // resolve to the simple block factory are written, and the rest are skipped.
            CamoContainerFactory<?> factory = CamoContainerHelper.findCamoFactory(new ItemStack(camo.block()));
            if (!(factory instanceof SimpleBlockCamoContainerFactory simple)) continue;
            CamoContainer<?, ?> container = new SimpleBlockCamoContainer(camo.block().defaultBlockState(), simple);
            // Camos on the same face share one key, so the last one in the list for that face
            // wins.
            tag.put(camo.secondary() ? "camo_two" : "camo", CamoContainerHelper.writeToDisk(container));
        }
        // When no camo produced a container, loadAdditional is not called and the block entity
        // keeps its current state.
        if (!tag.isEmpty()) {
            fbe.loadAdditional(tag, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        }
    }

    /** Applies the camo the given stack provides to the block face. */
    static boolean apply(Level level, BlockPos pos, Player player, ItemStack stack, boolean secondary) {
        if (!(level.getBlockEntity(pos) instanceof FramedBlockEntity fbe)) return false;
        CamoContainerFactory<?> factory = CamoContainerHelper.findCamoFactory(stack);
        // Both failure checks return before setCamo, so a stack with no factory, or a factory that
        // gives no container, leaves the block unchanged.
        if (factory == null) return false;
        CamoContainer<?, ?> camo = factory.applyCamo(level, pos, player, stack);
        if (camo == null) return false;
        fbe.setCamo(camo, secondary);
        return true;
    }
}
