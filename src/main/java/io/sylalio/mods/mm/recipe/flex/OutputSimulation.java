package io.sylalio.mods.mm.recipe.flex;

import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * Dry-runs the recipe's OUTPUT port ingredients against COPIES of the output
 * storages; storages without a simulation copy are left out.
 * Successive tries see the fills of the earlier ones.
 */
public class OutputSimulation
{
    private final List<IPortStorage> copies = new ArrayList<>();
    private final RecipeStorages storages;
    /**
     * One scratch state is shared by every try and is never reset between them.
     */
    private final RecipeStateModel scratch = new RecipeStateModel();

    public OutputSimulation(RecipeStorages real)
    {
        List<IPortStorage> outputs = new ArrayList<>();
        for (IPortStorage storage : real.outputStorages())
        {
            // A storage without a copy is left out, so no try writes to a real storage.
            IPortStorage copy = storage.simulationCopy();
            if (copy != null)
            {
                copies.add(copy);
                outputs.add(copy);
            }
        }
        // Only the outputs are swapped; the input storages stay the real ones.
        this.storages = new RecipeStorages(real.inputStorages(), outputs);
    }

    /**
     * Checks the outputs against the simulated state and records them: the
     * copies keep the fills for the next try. A failed try rolls the copies
     * back.
     */
    public boolean tryAdd(Level level, List<? extends IPortIngredient> outputs)
    {
        // The snapshot is taken before every try. A failing output can come after earlier outputs
        // of the same try have already filled the copies, and this lets the whole try be undone.
        List<CompoundTag> before = new ArrayList<>();
        for (IPortStorage copy : copies)
            before.add(copy.save(new CompoundTag()));

        for (IPortIngredient output : outputs)
        {
            if (!output.canOutput(level, storages, scratch))
            {
                for (int i = 0; i < copies.size(); i++)
                    copies.get(i).load(before.get(i));
                return false;
            }
            // This fill lands in the copies, so later outputs in this list and later tries see it.
            output.output(level, storages, scratch);
        }
        return true;
    }
}
