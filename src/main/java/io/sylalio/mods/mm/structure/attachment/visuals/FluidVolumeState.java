package io.sylalio.mods.mm.structure.attachment.visuals;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * A fluid volume of a formed machine as the client draws it: its cells (packed, relative to the
 * controller), the fluid, and how full the volume is.
 */
@Getter
public class FluidVolumeState {
    private final long[] cells;
    private final LongSet cellSet;
    private final FluidStack fluid;
    private final float fill;
    /** The box around the cells, relative to the controller; null without cells. */
    @Nullable
    private final AABB bounds;
    /** A gas fills the volume from its top down, a liquid from its bottom up. */
    private final boolean gas;
    /** The fluid's surface height, relative to the controller. */
    private final float level;

    public FluidVolumeState(long[] cells, FluidStack fluid, float fill) {
        this.cells = cells;
        this.cellSet = new LongOpenHashSet(cells);
        this.fluid = fluid;
        this.fill = fill;
        this.gas = !fluid.isEmpty() && fluid.getFluid().getFluidType().isLighterThanAir();
        if (cells.length == 0) {
            this.bounds = null;
            this.level = 0;
            return;
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (long cell : cells) {
            minX = Math.min(minX, BlockPos.getX(cell));
            minY = Math.min(minY, BlockPos.getY(cell));
            minZ = Math.min(minZ, BlockPos.getZ(cell));
            maxX = Math.max(maxX, BlockPos.getX(cell));
            maxY = Math.max(maxY, BlockPos.getY(cell));
            maxZ = Math.max(maxZ, BlockPos.getZ(cell));
        }
        this.bounds = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        // E.g. cells from y 1 to 3 half full: a liquid's surface at 2.5, a gas's lower edge at 2.5.
        float height = maxY + 1 - minY;
        this.level = gas ? maxY + 1 - fill * height : minY + fill * height;
    }
}
