/*
 * Finds the formed machine controller whose structure covers a block position, scanning the
 * controllers NearbyMachines.formed lists for the level.
 */
package io.sylalio.mods.mm.structure;

import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/** Which machine a block is part of: the formed machine whose structure stands on its position. */
public final class MachineLinks {
    private MachineLinks() {
    }

    @Nullable
    public static MachineControllerBlockEntity find(ServerLevel level, BlockPos pos) {
        for (MachineControllerBlockEntity controller : NearbyMachines.formed(level)) {
            // Removed or unformed controllers are skipped, and the layout is tested at the
            // controller's position and formed rotation. The first match wins, so with overlapping
            // structures the list order decides; null means no machine covers pos.
            if (!controller.isRemoved() && controller.isFormed()
                && controller.getStructure().layout().contains(controller.getBlockPos(), controller.getFormedRotation(), pos)) {
                return controller;
            }
        }
        return null;
    }
}
