// Stand-in for AE2's IStorageService: the grid's service that joins its storage into one inventory.
package appeng.api.networking.storage;

import appeng.api.storage.MEStorage;

public interface IStorageService {
    MEStorage getInventory();
}
