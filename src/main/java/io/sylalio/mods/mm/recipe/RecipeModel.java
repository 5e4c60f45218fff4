package io.sylalio.mods.mm.recipe;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.compat.jei.SlotGridEntry;
import io.sylalio.mods.mm.recipe.flex.RecipeMode;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One machine recipe: the structure that runs it, how many ticks a run takes, its inputs, outputs and
 * conditions, how many runs may go at once, and whether it only runs when asked for (an AE2 pattern).
 *
 * @param jeiInputSlots  the JEI cells its inputs took when JEI last laid it out, filled by its category
 * @param jeiOutputSlots the same for its outputs
 * @param config         the recipe's JSON, with the settings read on demand ({@link #mode()})
 */
public record RecipeModel(ResourceLocation id, ResourceLocation structureId, int ticks, RecipeInputs inputs, RecipeOutputs outputs,
                          List<SlotGridEntry> jeiInputSlots, List<SlotGridEntry> jeiOutputSlots, RecipeConditions conditions,
                          int parallelProcessing, boolean requestOnly, @Nullable JsonObject config) {

    public RecipeMode mode() {
        return config == null ? RecipeMode.FIXED : RecipeMode.parse(config);
    }
}
