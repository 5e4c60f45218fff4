/*
 * Ties a port's block to the block entity type its group holder registers. newBlockEntity builds
 * that entity, getTicker ticks only that type, and using the block on the server opens the
 * entity's menu and writes the block position into the opening data. When the block is replaced by
 * a different block, an item port drops its stacks before the base removal runs.
 */
package io.sylalio.mods.mm.port.common;

import io.sylalio.mods.mm.port.IPortBlockEntity;
import io.sylalio.mods.mm.port.item.ItemPortStorage;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;
import io.sylalio.mods.mm.util.BlockUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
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

/**
 * The block of one port definition: it places the port's block entity, ticks it, opens its menu when used,
 * and, for an item port, drops what it holds when removed.
 */
public class PortBlock extends Block implements EntityBlock {
    /**
     * Both the block entity type and the item's block are reached through this holder; the type is
     * fetched with get() on every call, not stored.
     */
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
        // The ticker is offered only for the registered type, and the cast needs that type's
        // entities to be AbstractPortBlockEntity. No side check is made here, so the tick runs on
        // both client and server.
        return type == groupHolder.getBe().get() ? (lvl, pos, st, be) -> ((AbstractPortBlockEntity) be).tick() : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof AbstractPortBlockEntity port) {
            // The position written into the buffer is sent with the menu opening, so the
            // client-side menu can find the same block entity.
            serverPlayer.openMenu(port, buf -> buf.writeBlockPos(pos));
        }
        // Succeeds on both sides: the client gets SUCCESS, which swings the arm, and the server
        // gets CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /** An item port drops its stacks when its block goes (broken or dismantled), as a vanilla container does. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The state test keeps a state change of the same block from dropping anything. The drop
        // has to come before super.onRemove, because the base removal clears the block entity that
        // holds the stacks.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof IPortBlockEntity port && port.getStorage() instanceof ItemPortStorage items) {
            Containers.dropContents(level, pos, items.getHandler().stacks());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
