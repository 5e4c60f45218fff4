// Stand-in for AE2's IGridNode: one member of a grid.
package appeng.api.networking;

public interface IGridNode {
    IGrid getGrid();
}
