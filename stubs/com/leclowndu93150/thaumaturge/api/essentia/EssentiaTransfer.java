// Stand-in for Thaumaturge's EssentiaTransfer: moves essentia from one conduit side into another.
package com.leclowndu93150.thaumaturge.api.essentia;

import com.leclowndu93150.thaumaturge.api.aspect.IAspect;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;

public final class EssentiaTransfer {
    private EssentiaTransfer() {
    }

    /** Moves up to max of the aspect, as much as the source gives and the target has room for; returns how much. */
    public static int transfer(IEssentiaConduit from, Direction fromSide, IEssentiaConduit to, Direction toSide,
                               Holder<IAspect> aspect, int max, boolean simulate) {
        if (!from.releasesOn(fromSide) || !to.receivesOn(toSide)) {
            return 0;
        }
        int amount = Math.min(max, to.roomFor(aspect, toSide));
        amount = from.extract(aspect, amount, fromSide, true);
        amount = to.insert(aspect, amount, toSide, true);
        if (amount <= 0 || simulate) {
            return Math.max(0, amount);
        }
        from.extract(aspect, amount, fromSide, false);
        return to.insert(aspect, amount, toSide, false);
    }
}
