/*
 * Holds three sided block capability keys under the thaumaturge namespace, built from paths
 * through id, so a port registered against them answers any lookup made with the same name and
 * interface.
 */
package io.sylalio.mods.mm.cap;

import com.leclowndu93150.thaumaturge.api.aspect.IAspectContainer;
import com.leclowndu93150.thaumaturge.api.essentia.IEssentiaConduit;
import com.leclowndu93150.thaumaturge.api.essentia.IEssentiaStorage;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/**
 * Thaumaturge's block capabilities that essentia ports offer. A capability is one per name, so these are
 * the ones Thaumaturge's tubes and tools ask for.
 */
public final class ThaumaturgeCapabilities {
    public static final BlockCapability<IEssentiaConduit, @Nullable Direction> ESSENTIA_CONDUIT =
        BlockCapability.createSided(id("essentia_conduit"), IEssentiaConduit.class);
    public static final BlockCapability<IEssentiaStorage, @Nullable Direction> ESSENTIA_STORAGE =
        BlockCapability.createSided(id("essentia_storage"), IEssentiaStorage.class);
    /**
     * Named aspect_container, not essentia_container, and typed with IAspectContainer; a lookup
     * matches on both.
     */
    public static final BlockCapability<IAspectContainer, @Nullable Direction> ESSENTIA_CONTAINER =
        BlockCapability.createSided(id("aspect_container"), IAspectContainer.class);

    private ThaumaturgeCapabilities() {
    }

    /**
     * Every key shares the thaumaturge namespace; only the path differs.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("thaumaturge", path);
    }
}
