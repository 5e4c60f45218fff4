/*
 * Moves starlight between a recipe and the starlight storages of a machine's ports. Each method
 * walks the input or output starlight storages in the order RecipeStorages returns them. At every
 * storage it asks for the part of the amount still open and subtracts what that storage takes or
 * gives, so one need can be split across several ports. canProcess and canOutput run this walk
 * with a last argument of true, and process and output run it with false. The debug methods pass a
 * null recipe state, which falls back to the top of the amount range.
 */
package io.sylalio.mods.mm.port.astral.starlight;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.astralsorcery.AstralSorceryNames;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.util.AmountRange;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Starlight a recipe draws from the input ports, of one constellation or (none named) of any, largest
 * stores first; or puts into the output ports, which needs a constellation to hold it under.
 */
public class AstralStarlightPortIngredient implements IPortIngredient {
    /**
     * When drawing, null accepts starlight of any constellation. For output, null refuses
     * everything, because canOutput and output need a constellation to receive under.
     */
    @Nullable
    private final ResourceLocation constellation;
    /**
     * The range is resolved against the recipe state each time it is used, so one recipe can ask
     * for different amounts.
     */
    private final AmountRange starlight;

    public AstralStarlightPortIngredient(@Nullable ResourceLocation constellation, AmountRange starlight) {
        this.constellation = constellation;
        this.starlight = starlight;
    }

    /**
     * With no recipe state the largest amount in the range is assumed. For example, a range of 100
     * to 200 is checked as 200.
     */
    private int amount(@Nullable RecipeStateModel state) {
        return state == null ? starlight.max() : starlight.resolve(state);
    }

    @Override
    public AmountRange getAmountRange() {
        return starlight;
    }

    @Override
    public boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel state) {
        if (storages == null) {
            return false;
        }
        // This is a double because extract takes and returns doubles. If 300 is needed and the
        // first port gives 200, the next port is asked for only the remaining 100.
        double missing = amount(state);
        for (AstralStarlightPortStorage storage : storages.getInputStorages(AstralStarlightPortStorage.class)) {
            missing -= storage.extract(constellation, missing, true);
        }
        return missing <= 0;
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel state) {
        // There is no null guard and any amount still missing is dropped. This method depends on
        // canProcess having passed for the same state first.
        double missing = amount(state);
        for (AstralStarlightPortStorage storage : storages.getInputStorages(AstralStarlightPortStorage.class)) {
            missing -= storage.extract(constellation, missing, false);
        }
    }

    @Override
    public void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Every tick draws the full resolved amount again, exactly as a single process call does.
        process(level, storages, state);
    }

    @Override
    public boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state) {
        // With no constellation there is nothing to store starlight under, so output is refused
        // before any storage is asked.
        if (storages == null || constellation == null) {
            return false;
        }
        double left = amount(state);
        for (AstralStarlightPortStorage storage : storages.getOutputStorages(AstralStarlightPortStorage.class)) {
            left -= storage.receive(constellation, left, true);
        }
        return left <= 0;
    }

    @Override
    public void output(Level level, RecipeStorages storages, RecipeStateModel state) {
        // The same guard as in canOutput, so a recipe with no constellation puts nothing out even
        // when output is called directly.
        if (constellation == null) {
            return;
        }
        double left = amount(state);
        for (AstralStarlightPortStorage storage : storages.getOutputStorages(AstralStarlightPortStorage.class)) {
            left -= storage.receive(constellation, left, false);
        }
    }

    /** JEI has no starlight ingredient, so the slot tells the amount and constellation. */
    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses, IJeiHelpers helpers, SlotGrid grid,
                          IRecipeSlotBuilder recipeSlot) {
        // Only the range's maximum is shown, so a ranged recipe displays its largest amount.
        recipeSlot.addRichTooltipCallback((view, tooltip) -> tooltip.add(Component.translatable("gui.mm.port.astral_starlight.constellation",
            displayName(), starlight.max())));
    }

    @Override
    public Component displayName() {
        // With no constellation set, the generic starlight port name stands for "any
        // constellation".
        return constellation == null ? Component.translatable("port.mm.astral_starlight.name") : AstralSorceryNames.constellation(constellation);
    }

    @Override
    public JsonObject debugInput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.ASTRAL_STARLIGHT.toString());
        json.addProperty("constellation", constellation == null ? "any" : constellation.toString());
        starlight.addToDebug(json, "amountToExtract", null);
        // A null state makes the check use the maximum of the range.
        json.addProperty("canRun", canProcess(level, storages, null));
        return json;
    }

    @Override
    public JsonObject debugOutput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.ASTRAL_STARLIGHT.toString());
        json.addProperty("constellation", constellation == null ? "any" : constellation.toString());
        starlight.addToDebug(json, "amountToInsert", null);
        json.addProperty("canRun", canOutput(level, storages, null));
        return json;
    }

    @Override
    public PortContent display() {
        // The capacity is 0 because this shows a recipe's amount, not a storage's contents.
        return PortContent.gauge(displayName(), AstralStarlightPortStorage.FILL_COLOR, starlight.max(), 0, "Starlight");
    }
}
