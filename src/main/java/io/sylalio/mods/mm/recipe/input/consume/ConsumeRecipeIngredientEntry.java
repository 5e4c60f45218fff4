/*
 * Wraps one port ingredient as a recipe input that must be present to start and is used up either
 * once at the start or on every tick of the run. The availability check ignores the chance, but
 * each use rolls the chance on its own. A run that is given up gives nothing back.
 */
package io.sylalio.mods.mm.recipe.input.consume;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.compat.jei.SlotGridEntry;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.util.ChanceUtils;

import lombok.AllArgsConstructor;
import lombok.Getter;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * The plain input: an ingredient of any port type, taken when a run starts, or each tick of the run
 * when per tick. It must be there either way; with a chance below 1 it is only used up that often.
 */
@Getter
@AllArgsConstructor
public class ConsumeRecipeIngredientEntry implements IRecipeIngredientEntry {
    private final IPortIngredient ingredient;
    /**
     * The probability of use for each consumption. At 0 or below the JEI slot is marked as not
     * used.
     */
    private final double chance;
    /**
     * Chooses which of process and processTick consumes; the other one does nothing.
     */
    private final boolean perTick;

    @Override
    public boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel state) {
        // The full amount must be available even when the chance means it may not be used.
        return ingredient.canProcess(level, storages, state);
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel state) {
        // One roll per run start. With chance 0.5, about half the runs leave the input untouched.
        if (!perTick && ChanceUtils.shouldProceed(chance)) {
            ingredient.process(level, storages, state);
        }
    }

    @Override
    public void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
        // A new roll on every tick, so with chance 0.5 roughly half the ticks of a run consume.
        if (perTick && ChanceUtils.shouldProceed(chance)) {
            ingredient.processTick(level, storages, state);
        }
    }

    @Override
    public void ditchRecipe(Level level, RecipeStorages storages, RecipeStateModel state) {
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel model, IFocusGroup focus, IJeiHelpers helpers, SlotGrid grid) {
        SlotGridEntry slot = grid.next();
        slot.setUsed();
        IRecipeSlotBuilder recipeSlot = builder.addSlot(RecipeIngredientRole.INPUT, slot.getInnerX(), slot.getInnerY());
        ingredient.setRecipe(builder, model, focus, helpers, grid, recipeSlot);
        // The badge is set after the ingredient has filled the slot.
        if (chance <= 0) {
            slot.setBadgeNotUsed();
        }
        recipeSlot.addRichTooltipCallback((view, tooltip) -> {
            if (chance <= 0) {
                tooltip.add(Component.translatable("jei.mm.not_used").withStyle(ChatFormatting.DARK_AQUA));
            } else if (chance < 1) {
                // The chance is shown as a percentage with two decimals, so 0.25 reads as "25.00".
                tooltip.add(Component.translatable("jei.mm.recipe.chance_of_consumption", String.format("%.2f", chance * 100))
                    .withStyle(ChatFormatting.DARK_AQUA));
            }
            if (perTick) {
                tooltip.add(Component.translatable("jei.mm.recipe.input_per_tick").withStyle(ChatFormatting.DARK_AQUA));
            }
        });
    }

    @Override
    public JsonObject debugExpected(Level level, RecipeStorages storages, RecipeStateModel state, JsonObject json) {
        json.addProperty("chance", chance);
        json.addProperty("perTick", perTick);
        // The ingredient's own debug output, whose availability check uses no run state, is nested
        // under "ingredient".
        json.add("ingredient", ingredient.debugInput(level, storages, new JsonObject()));
        return json;
    }
}
