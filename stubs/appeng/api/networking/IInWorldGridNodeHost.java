// Stand-in for AE2's IInWorldGridNodeHost: a block entity that joins a grid through a node.
package appeng.api.networking;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IInWorldGridNodeHost {
    /** The node on that side (null: the block's own), or null when there is none there. */
    @Nullable
    IGridNode getGridNode(@Nullable Direction dir);
}
