/*
 * Represents one lumen type and amount range as a recipe ingredient that checks and moves lumen
 * through lumen port storages. canProcess and canOutput walk every input or output lumen storage
 * in a dry run, subtracting what each would give or take, and succeed only if nothing is left.
 * process and output repeat the same loop for real. The amount comes from the range resolved
 * against the recipe state, or the range maximum when no state is given. The same data also drives
 * the JEI slot, the display name, the debug JSON and a gauge.
 */
package io.sylalio.mods.mm.port.astral.lumen;

import com.google.gson.JsonObject;

import hellfirepvp.astralsorcery.common.integration.jei.ingredient.LumenIngredientType;
import hellfirepvp.astralsorcery.common.lib.RegistriesAS;
import hellfirepvp.astralsorcery.common.lumen.LumenStack;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.astralsorcery.AstralSorceryNames;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.util.AmountRange;

import lombok.AllArgsConstructor;
import lombok.Getter;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

@AllArgsConstructor
public class AstralLumenPortIngredient implements IPortIngredient {
    @Getter
    private final ResourceLocation lumen;
    private final AmountRange amount;

    /**
     * With a null state model the range maximum is used; both debug methods pass null, so their
     * "canRun" is always checked against the maximum.
     */
    private int amount(RecipeStateModel stateModel) {
        return stateModel == null ? this.amount.max() : amount.resolve(stateModel);
    }

    @Override
    public AmountRange getAmountRange() {
        return amount;
    }

    @Override
    public boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel stateModel) {
        // Only the check methods guard against null storages; process and output dereference
        // storages directly, so they must only be called with non-null storages.
        if (storages == null) {
            return false;
        }
        int amount = amount(stateModel);
        // Each storage gives at most what it holds of this lumen type. For example, needing 100
        // from storages holding 60 and 50: the first gives 60 and leaves 40, the second gives
        // min(50, 40) = 40 and leaves 0, so the result is true.
        for (AstralLumenPortStorage storage : storages.<AstralLumenPortStorage>getInputStorages(AstralLumenPortStorage.class)) {
            amount -= storage.extract(lumen, amount, true);
        }
        return amount <= 0;
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel stateModel) {
        int amount = amount(stateModel);
        // Same order as canProcess, but with no result check: if the storages now hold less than
        // needed, whatever they hold is taken and the shortfall is not reported.
        for (AstralLumenPortStorage storage : storages.<AstralLumenPortStorage>getInputStorages(AstralLumenPortStorage.class)) {
            amount -= storage.extract(lumen, amount, false);
        }
    }

    @Override
    public void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Each call extracts the whole resolved amount again, so a recipe that ticks N times
        // consumes N times the amount.
        process(level, storages, state);
    }

    @Override
    public boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel stateModel) {
        if (storages == null) {
            return false;
        }
        int amount = amount(stateModel);
        for (AstralLumenPortStorage storage : storages.<AstralLumenPortStorage>getOutputStorages(AstralLumenPortStorage.class)) {
            // receive is limited by each storage's filter and free space. For example, 100 offered
            // to a storage with 30 free and then a storage whose filter rejects this type gives 30
            // then 0, leaving 70, so the result is false.
            amount -= storage.receive(lumen, amount, true);
        }
        return amount <= 0;
    }

    @Override
    public void output(Level level, RecipeStorages storages, RecipeStateModel stateModel) {
        int amount = amount(stateModel);
        for (AstralLumenPortStorage storage : storages.<AstralLumenPortStorage>getOutputStorages(AstralLumenPortStorage.class)) {
            amount -= storage.receive(lumen, amount, false);
        }
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses, IJeiHelpers jeiHelpers, SlotGrid grid, IRecipeSlotBuilder recipeSlot) {
        // If the id is not in the lumen registry, no ingredient is added and the slot stays empty;
        // otherwise the slot always shows the range maximum.
        RegistriesAS.REGISTRY_LUMEN.getOptional(lumen)
            .ifPresent(type -> recipeSlot.addIngredient(LumenIngredientType.INSTANCE, LumenStack.of(type, this.amount.max())));
    }

    @Override
    public Component displayName() {
        return AstralSorceryNames.lumen(lumen);
    }

    @Override
    public JsonObject debugInput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.ASTRAL_LUMEN.toString());
        json.addProperty("lumen", lumen.toString());
        amount.addToDebug(json, "amountToExtract", null);
        json.addProperty("canRun", canProcess(level, storages, null));
        return json;
    }

    @Override
    public JsonObject debugOutput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.ASTRAL_LUMEN.toString());
        json.addProperty("lumen", lumen.toString());
        amount.addToDebug(json, "amountToInsert", null);
        json.addProperty("canRun", canOutput(level, storages, null));
        return json;
    }

    @Override
    public PortContent display() {
        // The range maximum is passed in the amount position and 0L in the capacity position that
        // storage gauges fill with their capacity.
        return PortContent.gauge(displayName(), AstralLumenPortStorage.FILL_COLOR, amount.max(), 0L, "Lumen");
    }
}
