/*
 * Shared recipe logic for item ingredients. Inputs are taken from the recipe's input item
 * storages, and outputs go into the output storages for the output item. JEI display and debug
 * JSON use the same amount range. Subclasses decide which stacks match and which example stacks
 * exist, and the first example is what an output produces. Each check method walks the storages in
 * the same order as its action, with the same resolved amount.
 */
package io.sylalio.mods.mm.port.item;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.util.AmountRange;
import io.sylalio.mods.mm.util.ItemComponentUtil;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Items a recipe takes from the input ports or puts into the output ports. Which items match is up to
 * the subclass; the components named must be set on a matching stack, the others may be anything.
 */
public abstract class BaseItemPortIngredient implements IPortIngredient {
    protected final AmountRange amount;
    protected final DataComponentPatch components;

    protected BaseItemPortIngredient(AmountRange amount, DataComponentPatch components) {
        this.amount = amount;
        this.components = components;
    }

    /** Whether a stack is one of this ingredient's items, whatever its count. */
    public abstract boolean matches(ItemStack stack);

    /** One stack of each item the ingredient stands for, with the components it asks for. */
    public abstract List<ItemStack> exampleStacks();

    protected boolean componentsMatch(ItemStack stack) {
        return ItemComponentUtil.matches(stack, components);
    }

    /** How many items one run takes or makes; the top of a range. */
    public int getCount() {
        // Runs resolve the range against their state instead, so this is only the largest possible
        // count.
        return amount.max();
    }

    @Override
    public AmountRange getAmountRange() {
        return amount;
    }

    private int amount(@Nullable RecipeStateModel state) {
        // A null state, as the debug methods pass, stands for the top of the range.
        return state == null ? amount.max() : amount.resolve(state);
    }

    @Override
    public boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Without storages there is nothing to draw from, so the check fails instead of throwing.
        if (storages == null) {
            return false;
        }
        // The amount may be spread over several ports: each covers what the ones before it missed.
        int missing = amount(state);
        // Each storage returns what it still could not cover. With 10 needed and ports holding 4
        // and 8, the first leaves 6 and the second covers them.
        for (ItemPortStorage storage : storages.getInputStorages(ItemPortStorage.class)) {
            missing = storage.canExtract(this::matches, missing);
        }
        return missing <= 0;
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Takes from the storages in the order that canProcess counted them. The amount left over
        // is not checked, so this relies on canProcess having passed with the same state.
        int missing = amount(state);
        for (ItemPortStorage storage : storages.getInputStorages(ItemPortStorage.class)) {
            missing = storage.extract(this::matches, missing);
        }
    }

    @Override
    public void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
        process(level, storages, state);
    }

    /** What an output of this ingredient makes. */
    protected ItemStack outputStack() {
        List<ItemStack> examples = exampleStacks();
        // Only the first example is produced, so an ingredient that stands for several items
        // outputs just the first of them.
        return examples.isEmpty() ? ItemStack.EMPTY : examples.get(0);
    }

    @Override
    public boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state) {
        if (storages == null) {
            return false;
        }
        ItemStack stack = outputStack();
        // Without an example stack there is nothing to produce, so the check fails.
        if (stack.isEmpty()) {
            return false;
        }
        int left = amount(state);
        // Only the output storages for this item are asked, each receiving what the ones before it
        // could not place.
        for (ItemPortStorage storage : storages.getOutputItemStorages(stack.getItem())) {
            left = storage.canInsert(stack, left);
        }
        return left <= 0;
    }

    @Override
    public void output(Level level, RecipeStorages storages, RecipeStateModel state) {
        ItemStack stack = outputStack();
        int left = amount(state);
        for (ItemPortStorage storage : storages.getOutputItemStorages(stack.getItem())) {
            // Stops once everything is placed, and the later storages are not touched.
            if (left <= 0) {
                break;
            }
            left = storage.insert(stack, left);
        }
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses, IJeiHelpers helpers, SlotGrid grid,
                          IRecipeSlotBuilder recipeSlot) {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack example : exampleStacks()) {
            // JEI shows every example at the top of the range.
            stacks.add(example.copyWithCount(amount.max()));
        }
        recipeSlot.addItemStacks(stacks);
    }

    @Override
    public JsonObject debugInput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.ITEM.toString());
        amount.addToDebug(json, "amountToExtract", null);
        // The null state makes the check use the top of the range.
        json.addProperty("canRun", canProcess(level, storages, null));
        return json;
    }

    @Override
    public JsonObject debugOutput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.ITEM.toString());
        amount.addToDebug(json, "amountToInsert", null);
        json.addProperty("canRun", canOutput(level, storages, null));
        return json;
    }

    @Override
    public PortContent display() {
        ItemStack stack = outputStack();
        // Nothing is displayed when there is no example stack.
        return stack.isEmpty() ? null : PortContent.item(stack.copyWithCount(amount.max()));
    }
}
