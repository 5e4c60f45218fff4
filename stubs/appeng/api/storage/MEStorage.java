// Stand-in for AE2's MEStorage: a network's storage, as inserts and extracts see it.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

public interface MEStorage {
    /** Puts up to amount of what in; returns how much went in. */
    long insert(AEKey what, long amount, Actionable mode, IActionSource source);

    /** Takes up to amount of what out; returns how much came out. */
    long extract(AEKey what, long amount, Actionable mode, IActionSource source);

    /** Adds what the storage holds to out. */
    void getAvailableStacks(KeyCounter out);
}
