package io.sylalio.mods.mm.recipe;

import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.IPortStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.Level;

/**
 * Checks whether recipe outputs fit by applying them to simulation copies of the output storages,
 * leaving the real ones untouched. A successful tryAdd keeps its result, so later calls stack on
 * earlier ones.
 */
public final class OutputSimulation {

    private final RecipeStorages real;
    private final HolderLookup.Provider registries;
    private RecipeStorages current;

    public OutputSimulation(Level level, RecipeStorages real) {
        this.real = real;
        this.registries = level.registryAccess();
        this.current = real;
    }

    public static boolean fitTogether(Level level, RecipeStorages storages, RecipeStateModel state, List<? extends IPortIngredient> outputs) {
        return new OutputSimulation(level, storages).tryAdd(level, state, outputs);
    }

    public boolean tryAdd(Level level, RecipeStateModel state, List<? extends IPortIngredient> outputs) {
        // Works on fresh copies of the current state. A failed attempt discards them and leaves
        // current unchanged.
        RecipeStorages trial = this.copyOf(this.current.outputStorages());
        for (IPortIngredient output : outputs) {
            if (!output.canOutput(level, trial, state)) {
                return false;
            }
            output.output(level, trial, state);
        }
        this.current = trial;
        return true;
    }

    private RecipeStorages copyOf(List<IPortStorage> outputs) {
        ArrayList<IPortStorage> copies = new ArrayList<>(outputs.size());
        for (IPortStorage storage : outputs) {
            IPortStorage copy = storage.simulationCopy(this.registries);
            // Storages that give no simulation copy are left out of the trial entirely.
            if (copy != null) {
                copies.add(copy);
            }
        }
        // Input storages stay the real ones; only outputs are simulated.
        return new RecipeStorages(this.real.inputStorages(), copies);
    }
}
