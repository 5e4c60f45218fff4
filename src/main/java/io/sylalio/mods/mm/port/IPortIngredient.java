package io.sylalio.mods.mm.port;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.pattern.PatternIngredient;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.util.AmountRange;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * One port type's part of a recipe: what an input takes from the machine's input ports, or what an
 * output puts into its output ports.
 */
public interface IPortIngredient {
    AmountRange getAmountRange();

    /** Whether the input ports hold enough for {@link #process}. */
    boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel state);

    /** Takes the amount from the input ports. */
    void process(Level level, RecipeStorages storages, RecipeStateModel state);

    /** One tick's share, for ingredients taken or made every tick of a run. */
    void processTick(Level level, RecipeStorages storages, RecipeStateModel state);

    /** Whether the output ports have room for {@link #output}. */
    boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state);

    /** Puts the amount into the output ports. */
    void output(Level level, RecipeStorages storages, RecipeStateModel state);

    /** Fills the JEI slot the recipe entry made for this ingredient. */
    void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses, IJeiHelpers helpers, SlotGrid grid,
                   IRecipeSlotBuilder recipeSlot);

    Component displayName();

    JsonObject debugInput(Level level, RecipeStorages storages, JsonObject json);

    JsonObject debugOutput(Level level, RecipeStorages storages, JsonObject json);

    /** What the ingredient asks for, as screens show it; null when it has nothing to show. */
    @Nullable
    PortContent display();

    /** The ingredient as an AE2 pattern names it; null for types patterns can't carry. */
    @Nullable
    default PatternIngredient asPatternIngredient() {
        return null;
    }

    /** An amount times a multiplier, held at the int range instead of overflowing. */
    static int scaleAmount(int amount, int multiplier) {
        long scaled = (long) amount * multiplier;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, scaled));
    }
}
