// Stand-in for Etheria's IEtherEntryItem: an item that holds ether, up to its most.
package it.mralxart.etheria.items.base;

public interface IEtherEntryItem {
    int getMaxEther();
}
