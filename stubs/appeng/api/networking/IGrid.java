// Stand-in for AE2's IGrid: the network its nodes make, with its services.
package appeng.api.networking;

import appeng.api.networking.storage.IStorageService;

public interface IGrid {
    IStorageService getStorageService();
}
