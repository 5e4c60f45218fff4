// Stand-in for AE2's AECapabilities: the block capabilities AE2 looks for on its neighbours.
package appeng.api;

import appeng.api.implementations.blockentities.ICraftingMachine;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

public final class AECapabilities {
    /** What a pattern provider pushes its patterns into. */
    public static final BlockCapability<ICraftingMachine, @Nullable Direction> CRAFTING_MACHINE =
        BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("ae2", "crafting_machine"), ICraftingMachine.class);

    private AECapabilities() {
    }
}
