package io.sylalio.mods.mm.compat.ae2;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.MEStorage;

import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.recipe.RecipeStorages;

import org.jetbrains.annotations.Nullable;

/**
 * A bridge between an {@code ae2:} port content type and the concrete {@link AEKey} classes it covers.
 */
public interface Ae2KeyBridge {

    /** The content type this bridge handles. */
    String type();

    /** The AE2 stack for the port content, or {@code null} if there is none. */
    @Nullable
    GenericStack input(IPortIngredient content, boolean derivative, int milliOps);

    /** The AE2 stack for an output; by default the input stack with no derivative and a multiplier of 1. */
    @Nullable
    default GenericStack output(IPortIngredient content) {
        // Outputs reuse the input conversion, so a bridge only needs its own output logic when its
        // outputs differ from its inputs.
        return input(content, false, 1000);
    }

    /** Whether this bridge's key class produced the given key. */
    boolean handles(AEKey key);

    /** Handles {@code amount} of {@code key} in the given push context; returns whether it succeeded. */
    boolean insert(Ae2PushContext context, AEKey key, long amount);

    /** Optional output push; no-op by default. */
    default void pushOutputs(RecipeStorages storages, MEStorage me, IActionSource source) {
    }
}
