// Stand-in for AE2's GridNode: a block's member of a grid; here each node makes a grid of its own.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;

public final class GridNode implements IGridNode {
    private final Grid grid = new Grid();

    @Override
    public IGrid getGrid() {
        return grid;
    }
}
