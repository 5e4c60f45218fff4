/*
 * Checks whether outputs fit into recipe storages by applying them one by one to a simulation
 * copy. A successful tryAdd keeps that copy as the new base, so repeated calls on one instance
 * test outputs cumulatively; fitTogether is a single throwaway check.
 */
package io.sylalio.mods.mm.recipe;

import io.sylalio.mods.mm.port.IPortIngredient;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.Level;

public final class OutputSimulation {

    private final HolderLookup.Provider registries;
    private RecipeStorages current;

    public OutputSimulation(Level level, RecipeStorages real) {
        this.registries = level.registryAccess();
        this.current = real;
    }

    public static boolean fitTogether(Level level, RecipeStorages storages, RecipeStateModel state, List<? extends IPortIngredient> outputs) {
        return new OutputSimulation(level, storages).tryAdd(level, state, outputs);
    }

    public boolean tryAdd(Level level, RecipeStateModel state, List<? extends IPortIngredient> outputs) {
        RecipeStorages trial = this.current.simulationCopy(this.registries);
        for (IPortIngredient output : outputs) {
            if (!output.canOutput(level, trial, state)) {
                return false;
            }
            output.output(level, trial, state);
        }
        // Commits only after every output fit; a failure returns early and leaves the previous
        // state untouched.
        this.current = trial;
        return true;
    }
}
