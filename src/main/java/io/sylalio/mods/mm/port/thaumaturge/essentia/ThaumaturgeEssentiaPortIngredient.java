/*
 * Checks for, takes and gives back essentia of one aspect through a machine's essentia port
 * storages, and shows that need in JEI and on the port display. The check methods walk the
 * storages in a simulated pass and the run methods repeat the same walk for real, each taking or
 * placing what it can and carrying the rest on to the next storage. The amount for a run comes
 * from the recipe state's resolved range. Without a state, as the debug methods call them, the
 * amount is the range's maximum.
 */
package io.sylalio.mods.mm.port.thaumaturge.essentia;

import com.google.gson.JsonObject;
import com.leclowndu93150.thaumaturge.api.aspect.IAspect;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.compat.jei.ingredient.MMJeiIngredients;
import io.sylalio.mods.mm.compat.jei.ingredient.essentia.EssentiaStack;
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Essentia of one aspect a recipe draws from the input ports or puts into the output ports. */
public class ThaumaturgeEssentiaPortIngredient implements IPortIngredient {
    private final ResourceKey<IAspect> aspect;
    private final AmountRange amount;

    public ThaumaturgeEssentiaPortIngredient(ResourceKey<IAspect> aspect, AmountRange amount) {
        this.aspect = aspect;
        this.amount = amount;
    }

    /**
     * A null state gives the upper bound, so a check without a run is made against the largest
     * amount the range allows.
     */
    private int amount(@Nullable RecipeStateModel state) {
        return state == null ? amount.max() : amount.resolve(state);
    }

    @Override
    public AmountRange getAmountRange() {
        return amount;
    }

    @Override
    public boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel state) {
        if (storages == null) {
            return false;
        }
        // Whatever each storage reports as taken is subtracted. Needing 10 of an aspect with two
        // storages holding 6 and 8: the first simulated extract gives 6 and leaves 4, the second
        // gives 4 and leaves 0, so the check passes.
        int missing = amount(state);
        for (ThaumaturgeEssentiaPortStorage storage : storages.getInputStorages(ThaumaturgeEssentiaPortStorage.class)) {
            missing -= storage.extract(aspect, missing, true);
        }
        return missing <= 0;
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Same walk as canProcess with simulation off. It relies on canProcess having passed with
        // the same state, so both resolve the same amount.
        int missing = amount(state);
        for (ThaumaturgeEssentiaPortStorage storage : storages.getInputStorages(ThaumaturgeEssentiaPortStorage.class)) {
            missing -= storage.extract(aspect, missing, false);
        }
    }

    @Override
    public void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Per-tick use repeats the whole of process, so the full resolved amount is taken on every
        // tick it is called.
        process(level, storages, state);
    }

    @Override
    public boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state) {
        if (storages == null) {
            return false;
        }
        // Output storages arrive highest priority first, so higher-priority ports fill before
        // lower ones take the rest.
        int left = amount(state);
        for (ThaumaturgeEssentiaPortStorage storage : storages.getOutputStorages(ThaumaturgeEssentiaPortStorage.class)) {
            left -= storage.insert(aspect, left, true);
        }
        return left <= 0;
    }

    @Override
    public void output(Level level, RecipeStorages storages, RecipeStateModel state) {
        int left = amount(state);
        for (ThaumaturgeEssentiaPortStorage storage : storages.getOutputStorages(ThaumaturgeEssentiaPortStorage.class)) {
            left -= storage.insert(aspect, left, false);
        }
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses, IJeiHelpers helpers, SlotGrid grid,
                          IRecipeSlotBuilder recipeSlot) {
        // JEI gets the range's minimum and maximum, not a rolled amount, so a ranged amount shows
        // as a span.
        recipeSlot.addIngredient(MMJeiIngredients.THAUMATURGE_ESSENTIA, new EssentiaStack(aspect.location(), amount.min(), amount.max()));
    }

    @Override
    public Component displayName() {
        return EssentiaAspects.name(aspect);
    }

    @Override
    public JsonObject debugInput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.THAUMATURGE_ESSENTIA.toString());
        json.addProperty("aspect", aspect.location().toString());
        amount.addToDebug(json, "amountToExtract", null);
        // With a null state the check is made against the range's maximum.
        json.addProperty("canRun", canProcess(level, storages, null));
        return json;
    }

    @Override
    public JsonObject debugOutput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.THAUMATURGE_ESSENTIA.toString());
        json.addProperty("aspect", aspect.location().toString());
        amount.addToDebug(json, "amountToInsert", null);
        json.addProperty("canRun", canOutput(level, storages, null));
        return json;
    }

    @Override
    public PortContent display() {
        // The gauge's full scale is the range's maximum.
        return PortContent.gauge(displayName(), EssentiaAspects.color(null, aspect), amount.max(), 0, "");
    }
}
