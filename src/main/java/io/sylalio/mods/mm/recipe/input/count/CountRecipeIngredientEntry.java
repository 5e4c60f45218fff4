/*
 * Measures, without consuming, how many matching items sit in a machine's input item storages,
 * stores that number in the recipe state under a name, and lets the recipe run once it reaches the
 * ingredient's count. canProcess and process both recount through countIn and write the result to
 * state, and ditchRecipe does nothing, so items are never taken or returned. setRecipe shows the
 * ingredient in JEI as a catalyst slot with a minimum badge and a tooltip, and debugExpected
 * reports the same numbers as JSON.
 */
package io.sylalio.mods.mm.recipe.input.count;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.compat.jei.NoCountItemRenderer;
import io.sylalio.mods.mm.compat.jei.SlotBadgeDrawable;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.compat.jei.SlotGridEntry;
import io.sylalio.mods.mm.port.item.BaseItemPortIngredient;
import io.sylalio.mods.mm.port.item.ItemPortHandler;
import io.sylalio.mods.mm.port.item.ItemPortStorage;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CountRecipeIngredientEntry implements IRecipeIngredientEntry {
    @Getter
    private final String name;
    @Getter
    private final BaseItemPortIngredient ingredient;
    /**
     * Upper bound on the recorded count; Integer.MAX_VALUE leaves it uncapped and hides the
     * tooltip line.
     */
    private final int max;

    public CountRecipeIngredientEntry(String name, BaseItemPortIngredient ingredient, int max) {
        this.name = name;
        this.ingredient = ingredient;
        this.max = max;
    }

    // Counts matching items across all input item storages, capped at max.
    private int countIn(RecipeStorages storages) {
        // A long total keeps sums over many slots from overflowing before the cap check; because
        // the loop returns as soon as total reaches max, the final int cast only sees values below
        // max.
        long total = 0;
        for (ItemPortStorage storage : storages.getInputStorages(ItemPortStorage.class)) {
            ItemPortHandler h = storage.getHandler();
            for (int i = 0; i < h.getSlots(); i++) {
                if (ingredient.matches(h.getStackInSlot(i))) {
                    total += h.getActualCount(i);
                    // Example: max 10, matching slots holding 6 and 7 give total 13, so 10 is
                    // returned without scanning further.
                    if (total >= max) return max;
                }
            }
        }
        return (int) total;
    }

    @Override
    public boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel state) {
        // With no storages nothing is counted or written to state.
        if (storages == null) return false;
        int counted = countIn(storages);
        state.setCount(name, counted);
        // The count is capped at max, so a minimum above max can never be met.
        return counted >= ingredient.getCount();
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Only refreshes the recorded count; no items are removed.
        state.setCount(name, countIn(storages));
    }

    @Override
    public void ditchRecipe(Level level, RecipeStorages storages, RecipeStateModel state) {
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses, IJeiHelpers helpers, SlotGrid grid) {
        SlotGridEntry slot = grid.next();
        slot.setUsed();
        // Shown as a catalyst because the items are only counted, not consumed.
        IRecipeSlotBuilder rSlot = builder.addSlot(RecipeIngredientRole.CATALYST, slot.getInnerX(), slot.getInnerY());
        int min = ingredient.getCount();
        slot.setBadgeCount(min);
        // The slot always records the minimum, but the badge is drawn only when it exceeds one.
        if (min > 1) {
            rSlot.setOverlay(new SlotBadgeDrawable(min, false), 0, 0);
        }
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack s : ingredient.exampleStacks()) {
            // Copies are given to JEI so the ingredient's example stacks are not shared with the
            // slot.
            stacks.add(s.copy());
        }
        rSlot.addItemStacks(stacks);
        IIngredientRenderer<ItemStack> defaultRenderer = helpers.getIngredientManager()
                .getIngredientRenderer(VanillaTypes.ITEM_STACK);
        // Wraps JEI's default item renderer for this slot.
        rSlot.setCustomRenderer(VanillaTypes.ITEM_STACK, new NoCountItemRenderer(defaultRenderer));
        rSlot.addRichTooltipCallback((v, tt) -> {
            tt.add(Component.translatable("jei.mm.recipe.count_input", name).withStyle(ChatFormatting.DARK_AQUA));
            if (max < Integer.MAX_VALUE) {
                tt.add(Component.translatable("jei.mm.recipe.count_input_max", max).withStyle(ChatFormatting.DARK_AQUA));
            }
        });
    }

    @Override
    public JsonObject debugExpected(Level level, RecipeStorages storages, RecipeStateModel state, JsonObject json) {
        json.addProperty("as", name);
        json.addProperty("min", ingredient.getCount());
        json.addProperty("max", max);
        // Reports 0 when storages are null, matching canProcess's early exit.
        json.addProperty("counted", storages == null ? 0 : countIn(storages));
        return json;
    }
}
