package io.sylalio.mods.mm.controller.machine.register;

import io.sylalio.mods.mm.structure.StructureModel;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A machine's controller: the structure it formed, if any. */
public class MachineControllerBlockEntity extends BlockEntity {
    @Getter
    @Nullable
    private StructureModel structure;

    public MachineControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isFormed() {
        return structure != null;
    }
}
