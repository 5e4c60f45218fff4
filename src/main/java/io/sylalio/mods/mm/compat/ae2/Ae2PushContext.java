package io.sylalio.mods.mm.compat.ae2;

import appeng.api.networking.security.IActionSource;
import appeng.api.storage.MEStorage;

import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;

import org.jetbrains.annotations.Nullable;

/**
 * Context threaded through bridge push operations: the recipe, its storages, the network storage
 * (may be absent), the action source, and whether the operation is simulated.
 */
public record Ae2PushContext(RecipeModel recipe, RecipeStorages storages, @Nullable MEStorage me,
                             IActionSource source, boolean simulate) {
    @Nullable
    public MEStorage me() {
        return me;
    }
}
