package io.sylalio.mods.mm.controller.machine.register;

import net.minecraft.world.level.block.entity.BlockEntity;

/** What a controller's menu reaches its machine through: a multiblock controller or a single machine. */
public interface ControllerAccess {
    BlockEntity getBlockEntity();
}
