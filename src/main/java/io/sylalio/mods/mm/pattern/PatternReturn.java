/*
 * Hands a pattern run's buffered leftovers back to the block at the run's return position, one
 * pass per drain call. drain goes through each leftover and picks a route by its kind: items and
 * fluids go through that block's capability on the run's return face, and any other kind goes
 * through PatternChemicals. Only the amount the block actually accepted is removed from the
 * buffer, so anything refused stays there for a later pass.
 */
package io.sylalio.mods.mm.pattern;

import io.sylalio.mods.mm.compat.mekanism.PatternChemicals;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public final class PatternReturn {
    /**
     * Checked once when the class loads; without Mekanism, leftovers that are neither items nor
     * fluids are never handed over and stay in the buffer.
     */
    private static final boolean MEKANISM = ModList.get().isLoaded("mekanism");

    private PatternReturn() {
    }

    /**
     * One pass handing the buffer leftovers to the block at the return position.
     * True when the buffer is empty afterwards, also when there is no block
     * entity there and the buffer is already empty.
     * False while the return position is not loaded.
     */
    public static boolean drain(ServerLevel level, PatternRun run) {
        BlockPos pos = run.getReturnPos();
        // An unloaded position gives false even when the buffer is already empty.
        if (!level.isLoaded(pos)) return false;
        BlockEntity be = level.getBlockEntity(pos);
        // With no block entity nothing can be handed over, so the result depends only on whether
        // the buffer is already empty.
        if (be == null) return run.getBuffer().isEmpty();
        for (PatternIngredient leftover : run.getBuffer().leftovers()) {
            long given = switch (leftover.kind()) {
                case ITEM -> giveItems(be, run, leftover);
                case FLUID -> giveFluid(be, run, leftover);
                // Any other kind is only handed over with Mekanism loaded
                default -> MEKANISM ? PatternChemicals.give(be, run.getReturnFace(), leftover) : 0L;
            };
            if (given > 0) {
                // Removes just the accepted part: a leftover of 100 with 64 accepted leaves 36
                // buffered.
                run.getBuffer().remove(leftover.withAmount(given));
            }
        }
        return run.getBuffer().isEmpty();
    }

    private static long giveItems(BlockEntity be, PatternRun run, PatternIngredient leftover) {
        IItemHandler handler = be.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, be.getBlockPos(), run.getReturnFace());
        if (handler == null) return 0;
        var template = new ItemStack(BuiltInRegistries.ITEM.get(leftover.id()));
        if (leftover.components() != null) template.applyComponents(leftover.components());
        long given = 0;
        while (given < leftover.amount()) {
            // Inserts at most one full stack per step: 150 items with a stack size of 64 go as 64,
            // 64 and 22.
            int batch = (int) Math.min(template.getMaxStackSize(), leftover.amount() - given);
            ItemStack remainder = ItemHandlerHelper.insertItemStacked(handler, template.copyWithCount(batch), false);
            given += batch - remainder.getCount();
            // A remainder means the handler is full, so the loop stops: if only 54 of the second
            // 64 fit, given is 118.
            if (!remainder.isEmpty()) break;
        }
        return given;
    }

    private static long giveFluid(BlockEntity be, PatternRun run, PatternIngredient leftover) {
        IFluidHandler handler = be.getLevel().getCapability(Capabilities.FluidHandler.BLOCK, be.getBlockPos(), run.getReturnFace());
        if (handler == null) return 0;
        // FluidStack holds an int amount, so anything above Integer.MAX_VALUE stays buffered; fill
        // returns how much was accepted.
        int amount = (int) Math.min(Integer.MAX_VALUE, leftover.amount());
        return handler.fill(new FluidStack(BuiltInRegistries.FLUID.get(leftover.id()), amount), IFluidHandler.FluidAction.EXECUTE);
    }
}
