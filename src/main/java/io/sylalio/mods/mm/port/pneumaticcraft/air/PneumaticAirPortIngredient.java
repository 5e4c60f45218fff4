package io.sylalio.mods.mm.port.pneumaticcraft.air;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.Ref;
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
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Compressed air a recipe draws from the input ports that are at its pressure or above, or puts into the
 * output ports.
 */
public class PneumaticAirPortIngredient implements IPortIngredient {
    private final AmountRange amount;
    private final float pressure;

    public PneumaticAirPortIngredient(AmountRange amount, float pressure) {
        this.amount = amount;
        this.pressure = pressure;
    }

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
        int missing = amount(state);
        for (PneumaticAirPortStorage storage : storages.getInputStorages(PneumaticAirPortStorage.class)) {
            if (storage.getPressure() >= pressure) {
                missing -= storage.extract(missing, true);
            }
        }
        return missing <= 0;
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel state) {
        int missing = amount(state);
        for (PneumaticAirPortStorage storage : storages.getInputStorages(PneumaticAirPortStorage.class)) {
            if (storage.getPressure() >= pressure) {
                missing -= storage.extract(missing, false);
            }
        }
    }

    @Override
    public void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
        process(level, storages, state);
    }

    @Override
    public boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state) {
        if (storages == null) {
            return false;
        }
        int left = amount(state);
        for (PneumaticAirPortStorage storage : storages.getOutputStorages(PneumaticAirPortStorage.class)) {
            left -= storage.receive(left, true);
        }
        return left <= 0;
    }

    @Override
    public void output(Level level, RecipeStorages storages, RecipeStateModel state) {
        int left = amount(state);
        for (PneumaticAirPortStorage storage : storages.getOutputStorages(PneumaticAirPortStorage.class)) {
            left -= storage.receive(left, false);
        }
    }

    /** JEI has no air ingredient, so the slot tells the amount and pressure. */
    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses, IJeiHelpers helpers, SlotGrid grid,
                          IRecipeSlotBuilder recipeSlot) {
        recipeSlot.addRichTooltipCallback((view, tooltip) -> tooltip.add(Component.translatable("gui.mm.port.pneumatic_air.amount",
            amount.max(), pressure)));
    }

    @Override
    public Component displayName() {
        return Component.translatable("port.mm.pneumatic_air.name");
    }

    @Override
    public JsonObject debugInput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.PNEUMATIC_AIR.toString());
        amount.addToDebug(json, "amountToExtract", null);
        json.addProperty("pressure", pressure);
        json.addProperty("canRun", canProcess(level, storages, null));
        return json;
    }

    @Override
    public JsonObject debugOutput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.PNEUMATIC_AIR.toString());
        amount.addToDebug(json, "amountToInsert", null);
        json.addProperty("canRun", canOutput(level, storages, null));
        return json;
    }

    @Override
    public PortContent display() {
        return PortContent.gauge(displayName(), PneumaticAirPortStorage.FILL_COLOR, amount.max(), 0, "mL");
    }
}
