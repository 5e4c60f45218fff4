// Stand-in for AE2's NetworkStorage: a grid's inventory, the amount it holds of each key.
package appeng.me.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;

public final class NetworkStorage implements MEStorage {
    private final Object2LongLinkedOpenHashMap<AEKey> amounts = new Object2LongLinkedOpenHashMap<>();

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        // Accepts every amount in full with no capacity limit and ignores source; AE2's network
        // storage takes only what its cells have room for.
        if (mode == Actionable.MODULATE) {
            amounts.addTo(what, amount);
        }
        return amount;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long taken = Math.min(amount, amounts.getLong(what));
        if (mode == Actionable.MODULATE && taken > 0) {
            if (amounts.addTo(what, -taken) == taken) {
                amounts.removeLong(what);
            }
        }
        return taken;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        for (var entry : amounts.object2LongEntrySet()) {
            out.add(entry.getKey(), entry.getLongValue());
        }
    }
}
