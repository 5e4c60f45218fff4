/*
 * Handles one fluid, named by registry id, for recipes. Each check or action builds a FluidStack
 * of that fluid at the amount still needed. It asks each input port's handler to drain it, or each
 * output port's handler to fill it, until nothing is left. canProcess and canOutput run drain and
 * fill in simulation, and process and output run the same helpers for real, so both walk the ports
 * in one order. The amount comes from the range through the run state, or is its maximum when no
 * state is given.
 */
package io.sylalio.mods.mm.port.fluid;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.pattern.PatternIngredient;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.util.AmountRange;

import lombok.Getter;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;

import org.jetbrains.annotations.Nullable;

/** Millibuckets of one fluid a recipe drains from the input ports or fills into the output ports. */
public class FluidPortIngredient implements IPortIngredient {
    @Getter
    private final ResourceLocation fluidId;
    private final AmountRange amount;

    public FluidPortIngredient(ResourceLocation fluidId, AmountRange amount) {
        this.fluidId = fluidId;
        this.amount = amount;
    }

    private FluidStack stack(int amount) {
        // The fluid is looked up by id on every call, so each stack is new and no stack is shared
        // between calls.
        return new FluidStack(BuiltInRegistries.FLUID.get(fluidId), amount);
    }

    private int amount(@Nullable RecipeStateModel state) {
        // The debug dumps pass a null state, so they see the maximum; otherwise the range resolves
        // through the run state.
        return state == null ? amount.max() : amount.resolve(state);
    }

    @Override
    public AmountRange getAmountRange() {
        return amount;
    }

    @Override
    public boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel state) {
        // drain returns what it could not find, so 0 or less means the input ports hold enough. A
        // null storages answers false before any port is asked.
        return storages != null && drain(storages, amount(state), FluidAction.SIMULATE) <= 0;
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel state) {
        // The drain result is ignored here, so canProcess has to have passed first for the full
        // amount to come out.
        drain(storages, amount(state), FluidAction.EXECUTE);
    }

    /** Drains from the input ports in turn; returns what is still missing. */
    private int drain(RecipeStorages storages, int missing, FluidAction action) {
        for (FluidPortStorage storage : storages.getInputStorages(FluidPortStorage.class)) {
            // Stopping once the need is met keeps later ports untouched and avoids building a
            // stack of zero.
            if (missing <= 0) {
                break;
            }
            // Draining with a FluidStack takes only that fluid. For a need of 1000 mB, where the
            // first port gives 600 and the second 400, missing goes 1000 → 400 → 0, and the loop
            // stops before any third port.
            missing -= storage.getHandler().drain(stack(missing), action).getAmount();
        }
        return missing;
    }

    @Override
    public void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Each tick moves the full amount, the same as a one-shot process.
        process(level, storages, state);
    }

    @Override
    public boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state) {
        // fill returns what would not fit, so 0 or less means the output ports have room for all
        // of it.
        return storages != null && fill(storages, amount(state), FluidAction.SIMULATE) <= 0;
    }

    @Override
    public void output(Level level, RecipeStorages storages, RecipeStateModel state) {
        fill(storages, amount(state), FluidAction.EXECUTE);
    }

    /** Fills the output ports in priority order; returns what did not fit. */
    private int fill(RecipeStorages storages, int left, FluidAction action) {
        for (FluidPortStorage storage : storages.getOutputStorages(FluidPortStorage.class)) {
            if (left <= 0) {
                break;
            }
            // The handler's fill returns the mB it accepted, and only that is subtracted. For
            // example, 1000 mB into a port that takes 250 leaves 750 for the next port.
            left -= storage.getHandler().fill(stack(left), action);
        }
        return left;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses, IJeiHelpers helpers, SlotGrid grid,
                          IRecipeSlotBuilder recipeSlot) {
        // JEI shows only the maximum of the range.
        recipeSlot.addIngredient(NeoForgeTypes.FLUID_STACK, stack(amount.max()));
    }

    @Override
    public Component displayName() {
        // A one-mB stack is built here only to read the fluid's display name.
        return stack(1).getHoverName();
    }

    @Override
    public JsonObject debugInput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.FLUID.toString());
        json.addProperty("fluid", fluidId.toString());
        // The amount is written with a null state, matching the maximum-based check below.
        amount.addToDebug(json, "amountToExtract", null);
        json.addProperty("canRun", canProcess(level, storages, null));
        return json;
    }

    @Override
    public JsonObject debugOutput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.FLUID.toString());
        json.addProperty("fluid", fluidId.toString());
        amount.addToDebug(json, "amountToInsert", null);
        json.addProperty("canRun", canOutput(level, storages, null));
        return json;
    }

    @Override
    public PortContent display() {
        // The preview shows the maximum as the amount, with 0 as the capacity.
        return PortContent.fluid(stack(amount.max()), 0);
    }

    @Override
    public PatternIngredient asPatternIngredient() {
        // The pattern form carries only the maximum amount, so any range is lost in this
        // conversion.
        return new PatternIngredient(PatternIngredient.Kind.FLUID, fluidId, amount.max(), null);
    }
}
