package io.sylalio.mods.mm.port.common;

import io.sylalio.mods.mm.setup.RegistryGroupHolder;
import io.sylalio.mods.mm.util.BlockUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The block of one port definition: it places the port's block entity, ticks it, and opens its menu when used. */
public class PortBlock extends Block implements EntityBlock {
    private final RegistryGroupHolder groupHolder;

    public PortBlock(RegistryGroupHolder groupHolder) {
        super(BlockUtils.createBlockProperties());
        this.groupHolder = groupHolder;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return groupHolder.getBe().get().create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return type == groupHolder.getBe().get() ? (lvl, pos, st, be) -> ((AbstractPortBlockEntity) be).tick() : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof AbstractPortBlockEntity port) {
            serverPlayer.openMenu(port, buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
