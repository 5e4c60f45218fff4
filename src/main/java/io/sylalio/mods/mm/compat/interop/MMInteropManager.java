package io.sylalio.mods.mm.compat.interop;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** The bridges to other mods' scripting, present only when the mod is loaded. */
public final class MMInteropManager {
    /** Set when KubeJS is loaded. */
    public static Optional<KubeJS> KUBEJS = Optional.empty();

    private MMInteropManager() {
    }

    /** What KubeJS scripts may change. */
    public interface KubeJS {
        /** The output a flex recipe makes for one input, after scripts had their say; empty rejects it. */
        ItemStack resolveFlexOutput(ResourceLocation recipeId, String from, ItemStack input, ItemStack templated);
    }
}
