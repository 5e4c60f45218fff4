// Stand-in for Thaumaturge's EssentiaAccess: the essentia conduit a block offers on a side.
package com.leclowndu93150.thaumaturge.api.essentia;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/**
 * Gives the conduit capability on a side, or null when there is none or it does not connect there.
 */
public final class EssentiaAccess {
    private static final BlockCapability<IEssentiaConduit, @Nullable Direction> CONDUIT = BlockCapability.createSided(
        ResourceLocation.fromNamespaceAndPath("thaumaturge", "essentia_conduit"), IEssentiaConduit.class);

    private EssentiaAccess() {
    }

    @Nullable
    public static IEssentiaConduit conduit(ServerLevel level, BlockPos pos, Direction side) {
        IEssentiaConduit conduit = level.getCapability(CONDUIT, pos, side);
        return conduit != null && conduit.connectsOn(side) ? conduit : null;
    }
}
