package io.sylalio.mods.mm.recipe.output;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.world.level.Level;

/** One output of a recipe: whether the machine's output ports have room for it, and making it. */
public interface IRecipeOutputEntry {
    boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state);

    /** Makes the output when a run finishes. */
    void output(Level level, RecipeStorages storages, RecipeStateModel state);

    /** Each tick of a run, for outputs made per tick. */
    default void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
    }

    /** What {@link #output} will make for this run, to check against the ports with the other outputs. */
    default List<IPortIngredient> plannedOutputs(Level level, RecipeStateModel state) {
        return List.of();
    }

    /** What {@link #processTick} will make each tick of this run. */
    default List<IPortIngredient> plannedTickOutputs(Level level, RecipeStateModel state) {
        return List.of();
    }

    void ditchRecipe(Level level, RecipeStorages storages, RecipeStateModel state);

    /** What screens show this output makes. */
    default List<DisplayedOutput> displayedOutputs() {
        return List.of();
    }

    void setRecipe(IRecipeLayoutBuilder builder, RecipeModel model, IFocusGroup focus, IJeiHelpers helpers, SlotGrid grid);

    default int jeiSlotCount(RecipeModel model) {
        return 1;
    }

    JsonObject debugExpected(Level level, RecipeStorages storages, RecipeStateModel state, JsonObject json);

    /** Whether the output is made from what the run's inputs consumed, which the machine must then record. */
    default boolean usesConsumedItems() {
        return false;
    }
}
