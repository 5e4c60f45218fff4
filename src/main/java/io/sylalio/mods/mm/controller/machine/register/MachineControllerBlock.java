/*
 * A controller block whose state carries the machine state and a horizontal facing. It creates
 * block entities through its group holder's type, gives tickers only to that type, and opens the
 * controller menu on the server when used empty-handed.
 */
package io.sylalio.mods.mm.controller.machine.register;

import io.sylalio.mods.mm.setup.RegistryGroupHolder;
import io.sylalio.mods.mm.util.BlockUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** A machine's controller block: it shows the machine's state, ticks its block entity and opens its screen. */
public class MachineControllerBlock extends Block implements EntityBlock {
    /**
     * Only stored here: the block entity type is fetched through getBe().get() when an entity is
     * made or a ticker is asked for, not at construction.
     */
    private final RegistryGroupHolder groupHolder;
    private final String name;

    public MachineControllerBlock(RegistryGroupHolder groupHolder, String name) {
        super(BlockUtils.createBlockProperties());
        this.groupHolder = groupHolder;
        this.name = name;
        // A new controller starts UNFORMED and facing north until placement or its block entity
        // changes that.
        registerDefaultState(stateDefinition.any().setValue(ControllerState.PROPERTY, ControllerState.UNFORMED)
            .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The machine's model turns with the way the controller faces.
        builder.add(ControllerState.PROPERTY, HorizontalDirectionalBlock.FACING);
    }

    /** A placed controller faces the player. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is the way the player looks, so its opposite turns the front
        // toward them: a player looking north places a controller facing south.
        return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, context.getHorizontalDirection().getOpposite());
    }

    /** The controller definition's name. */
    @Override
    public MutableComponent getName() {
        // The definition's literal text, not a translation key.
        return Component.literal(name);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return groupHolder.getBe().get().create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Any other type gets no ticker, which is also what keeps the casts below valid.
        if (type != groupHolder.getBe().get()) {
            return null;
        }
        // Client ticks drive the visuals; server ticks drive forming and recipes.
        return level.isClientSide() ? (lvl, pos, st, be) -> ((MachineControllerBlockEntity) be).clientTick()
            : (lvl, pos, st, be) -> ((MachineControllerBlockEntity) be).serverTick();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof MachineControllerBlockEntity controller) {
            controller.openController(serverPlayer);
        }
        // SUCCESS on the client and CONSUME on the server, so the hand swings while only the
        // server opens the menu.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
