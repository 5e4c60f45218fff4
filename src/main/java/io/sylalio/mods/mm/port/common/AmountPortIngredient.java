/*
 * Shared recipe logic for port ingredients measured as a whole number amount, such as mana. A
 * resolved amount is drawn from the input storages of one storage class, or pushed into the output
 * storages of that class. The storages are walked in the order RecipeStorages gives, subtracting
 * what each one takes or gives. The check methods run the same walk with a last argument of true,
 * and the debug methods call them with a null state, which uses the range's maximum. Subclasses
 * supply the JEI slot, the name and the display, and can skip input ports through canDrawFrom.
 */
package io.sylalio.mods.mm.port.common;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.util.AmountRange;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** An amount a recipe draws from the input ports or puts into the output ports of one {@link AmountPortStorage} type. */
public abstract class AmountPortIngredient<S extends AmountPortStorage> implements IPortIngredient {
    /**
     * This is protected so subclasses can show its maximum in tooltips and gauges.
     */
    protected final AmountRange amount;
    private final Class<S> storageType;
    /**
     * This is the ingredient type id written as ingredientType in the debug JSON.
     */
    private final ResourceLocation type;

    protected AmountPortIngredient(AmountRange amount, Class<S> storageType, ResourceLocation type) {
        this.amount = amount;
        this.storageType = storageType;
        this.type = type;
    }

    /** Whether an input port may be drawn from. */
    protected boolean canDrawFrom(S storage) {
        // By default every input port is drawn from. An override that returns false leaves a port
        // out of both canProcess and process, so the check and the draw stay in agreement.
        return true;
    }

    private int amount(@Nullable RecipeStateModel state) {
        // With no recipe state the largest amount in the range is assumed, so debug checks test
        // the worst case.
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
        // For example, if 1000 is needed and the first port gives 600, the second port is asked
        // for only 400. The check passes once missing reaches 0.
        int missing = amount(state);
        for (S storage : storages.getInputStorages(storageType)) {
            if (canDrawFrom(storage)) {
                missing -= storage.extract(missing, true);
            }
        }
        return missing <= 0;
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel state) {
        // There is no null guard and any amount still missing is dropped. This method depends on
        // canProcess having passed for the same state first.
        int missing = amount(state);
        for (S storage : storages.getInputStorages(storageType)) {
            if (canDrawFrom(storage)) {
                missing -= storage.extract(missing, false);
            }
        }
    }

    @Override
    public void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Every tick draws the full resolved amount again, exactly as a single process call does.
        process(level, storages, state);
    }

    @Override
    public boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state) {
        if (storages == null) {
            return false;
        }
        int left = amount(state);
        for (S storage : storages.getOutputStorages(storageType)) {
            left -= storage.receive(left, true);
        }
        return left <= 0;
    }

    @Override
    public void output(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Like process, this does not check storages for null and drops any amount that did not
        // fit, so it relies on canOutput having passed.
        int left = amount(state);
        for (S storage : storages.getOutputStorages(storageType)) {
            left -= storage.receive(left, false);
        }
    }

    @Override
    public JsonObject debugInput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", type.toString());
        amount.addToDebug(json, "amountToExtract", null);
        // A null state makes the check use the maximum of the range.
        json.addProperty("canRun", canProcess(level, storages, null));
        return json;
    }

    @Override
    public JsonObject debugOutput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", type.toString());
        amount.addToDebug(json, "amountToInsert", null);
        json.addProperty("canRun", canOutput(level, storages, null));
        return json;
    }
}
