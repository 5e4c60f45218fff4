package io.sylalio.mods.mm.recipe.input;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.world.level.Level;

/** One input of a recipe: what it needs from the machine's input ports, and taking it. */
public interface IRecipeIngredientEntry {
    boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel state);

    /** Takes the input when a run starts. */
    void process(Level level, RecipeStorages storages, RecipeStateModel state);

    /** Each tick of a run, for inputs taken per tick. */
    default void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
    }

    /** The run was given up: undo what can be undone. */
    void ditchRecipe(Level level, RecipeStorages storages, RecipeStateModel state);

    void setRecipe(IRecipeLayoutBuilder builder, RecipeModel model, IFocusGroup focus, IJeiHelpers helpers, SlotGrid grid);

    /** How many JEI cells {@link #setRecipe} takes. */
    default int jeiSlotCount(RecipeModel model) {
        return 1;
    }

    JsonObject debugExpected(Level level, RecipeStorages storages, RecipeStateModel state, JsonObject json);
}
