// Stand-in for Thaumaturge's IEssentiaConduit: a block side essentia tubes connect to.
package com.leclowndu93150.thaumaturge.api.essentia;

import com.leclowndu93150.thaumaturge.api.aspect.IAspect;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;

import org.jetbrains.annotations.Nullable;

/**
 * Per-side conduit operations: moving essentia, what it holds, its pull, and which sides connect.
 */
public interface IEssentiaConduit {
    int insert(Holder<IAspect> aspect, int amount, Direction side, boolean simulate);

    int extract(Holder<IAspect> aspect, int amount, Direction side, boolean simulate);

    @Nullable
    Holder<IAspect> heldAspect(@Nullable Direction side);

    int heldAmount(@Nullable Direction side);

    EssentiaPull pull(@Nullable Direction side);

    int pullThreshold();

    boolean releasesOn(Direction side);

    boolean receivesOn(Direction side);

    boolean connectsOn(Direction side);

    int roomFor(Holder<IAspect> aspect, Direction side);
}
