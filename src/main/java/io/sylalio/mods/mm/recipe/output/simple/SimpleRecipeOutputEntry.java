/*
 * Decides, per run, whether a plain output is made, and puts it into the output ports. A run-end
 * output is checked by canOutput, listed by plannedOutputs and made by output, all through the
 * same rolled test, so the three agree on one run. A per-tick output is left to processTick and
 * plannedTickOutputs, and it rolls afresh each tick through ChanceUtils instead of using the run's
 * token.
 */
package io.sylalio.mods.mm.recipe.output.simple;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.compat.jei.SlotGridEntry;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.recipe.output.DisplayedOutput;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntry;
import io.sylalio.mods.mm.util.AmountRange;
import io.sylalio.mods.mm.util.ChanceUtils;

import java.util.List;

import lombok.Getter;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The plain output: an ingredient of any port type, made when a run finishes, or each tick of the run
 * when per tick. With a chance below 1 a run makes it that often; the run's roll decides, so checking
 * for room and making it agree.
 */
@Getter
public class SimpleRecipeOutputEntry implements IRecipeOutputEntry {
    private final IPortIngredient ingredient;
    private final double chance;
    private final boolean perTick;
    /**
     * The key under which this entry reads its roll token from the run state, prefixed with "s".
     */
    private final String chanceRollKey = "s" + AmountRange.nextRollKey();

    public SimpleRecipeOutputEntry(IPortIngredient ingredient, double chance, boolean perTick) {
        this.ingredient = ingredient;
        this.chance = chance;
        this.perTick = perTick;
    }

    /**
     * With a chance of 1 or more the output is always made, even without a state; otherwise it is
     * made when the chance is at least the run's token. So a chance of 0.3 with a token of 0.25
     * makes it, a token of 0.5 does not, and a null state never does.
     */
    private boolean rolled(@Nullable RecipeStateModel state) {
        return chance >= 1 || state != null && chance >= state.getRollToken(chanceRollKey);
    }

    @Override
    public boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state) {
        // A per-tick output makes its share as the run ticks (checked there), none at the end.
        return perTick || !rolled(state) || ingredient.canOutput(level, storages, state);
    }

    @Override
    public void output(Level level, RecipeStorages storages, RecipeStateModel state) {
        if (!perTick && rolled(state)) {
            ingredient.output(level, storages, state);
        }
    }

    @Override
    public void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Unlike output, this ignores the run's token, so each tick decides on its own.
        if (perTick && ChanceUtils.shouldProceed(chance)) {
            ingredient.output(level, storages, state);
        }
    }

    @Override
    public List<IPortIngredient> plannedOutputs(Level level, RecipeStateModel state) {
        // An output that did not roll plans nothing, so the run's room check does not ask for
        // space it will not use.
        return !perTick && rolled(state) ? List.of(ingredient) : List.of();
    }

    @Override
    public List<IPortIngredient> plannedTickOutputs(Level level, RecipeStateModel state) {
        return perTick ? List.of(ingredient) : List.of();
    }

    @Override
    public void ditchRecipe(Level level, RecipeStorages storages, RecipeStateModel state) {
    }

    @Override
    public List<DisplayedOutput> displayedOutputs() {
        return List.of(new DisplayedOutput(ingredient, chance));
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel model, IFocusGroup focus, IJeiHelpers helpers, SlotGrid grid) {
        // Takes the next grid cell and marks it used before placing the output slot at its inner
        // position; the ingredient then fills that slot.
        SlotGridEntry slot = grid.next();
        slot.setUsed();
        IRecipeSlotBuilder recipeSlot = builder.addSlot(RecipeIngredientRole.OUTPUT, slot.getInnerX(), slot.getInnerY());
        ingredient.setRecipe(builder, model, focus, helpers, grid, recipeSlot);
        // The tooltip shows the chance as a percentage with two decimals, e.g. 0.125 as 12.50, and
        // only when it is below 1; per-tick outputs add a second line.
        recipeSlot.addRichTooltipCallback((view, tooltip) -> {
            if (chance < 1) {
                tooltip.add(Component.translatable("jei.mm.recipe.chance_of_output", String.format("%.2f", chance * 100))
                    .withStyle(ChatFormatting.DARK_AQUA));
            }
            if (perTick) {
                tooltip.add(Component.translatable("jei.mm.recipe.output_per_tick").withStyle(ChatFormatting.DARK_AQUA));
            }
        });
    }

    @Override
    public JsonObject debugExpected(Level level, RecipeStorages storages, RecipeStateModel state, JsonObject json) {
        json.addProperty("chance", chance);
        json.addProperty("perTick", perTick);
        json.add("ingredient", ingredient.debugOutput(level, storages, new JsonObject()));
        return json;
    }
}
