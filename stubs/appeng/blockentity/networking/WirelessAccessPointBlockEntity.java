// Stand-in for AE2's WirelessAccessPointBlockEntity: a block of a grid, the one a player links items to.
package appeng.blockentity.networking;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.me.GridNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class WirelessAccessPointBlockEntity extends BlockEntity implements IInWorldGridNodeHost {
    private final GridNode node = new GridNode();

    public WirelessAccessPointBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Every side gets the same node, present from construction; AE2 gives null until the node is
     * ready.
     */
    @Override
    public IGridNode getGridNode(@Nullable Direction dir) {
        return node;
    }
}
