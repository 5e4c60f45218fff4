// Stand-in for AE2's MEStorage: a network's storage, as inserts and extracts see it.
package appeng.api.storage;

public interface MEStorage {
}
