// Stand-in for AE2's Grid: the network its nodes make; its storage service is one inventory.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.storage.IStorageService;
import appeng.api.storage.MEStorage;
import appeng.me.storage.NetworkStorage;

public final class Grid implements IGrid, IStorageService {
    private final NetworkStorage inventory = new NetworkStorage();

    @Override
    public IStorageService getStorageService() {
        return this;
    }

    @Override
    public MEStorage getInventory() {
        return inventory;
    }
}
