/*
 * Consumes extra items whose identity depends on which kinds a named flex input picked, and shows
 * them in JEI. The flex input's canProcess or process stores the picked kinds in the recipe state
 * under its name, and process here only reads that capture. requiredFor memoises the template
 * result per item and serves four callers: the flex input's acceptance and availability checks,
 * the extraction here, the JEI slot and the debug output. In JEI the slot lists one required stack
 * per example shown by the flex input, and it joins that input's slot group.
 */
package io.sylalio.mods.mm.recipe.input.flex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.sylalio.mods.mm.compat.jei.NoCountItemRenderer;
import io.sylalio.mods.mm.compat.jei.SlotBadgeDrawable;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.port.item.ItemPortStorage;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.recipe.flex.FlexItems;
import io.sylalio.mods.mm.recipe.flex.FlexTemplate;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.util.ChanceUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// For each kind captured by the flex input named "from", consumes count of the item the template
// resolves for that kind, subject to the consumption chance. Availability is checked by the flex
// input when it picks its kinds.
public class FlexMatchIngredientEntry implements IRecipeIngredientEntry {
    @Getter
    private final String from;
    private final FlexTemplate template;
    @Getter
    private final int count;
    private final double chance;
    /**
     * Keyed by item only, so the first kind seen for an item fixes the result for every kind of
     * that item, whatever its components.
     */
    private final Map<Item, ItemStack> required = new ConcurrentHashMap<>();

    public FlexMatchIngredientEntry(String from, FlexTemplate template, int count, double chance) {
        this.from = from;
        this.template = template;
        this.count = count;
        this.chance = chance;
    }

    /**
     * Returns the stack the template resolves for a kind, memoised per item. An empty kind yields
     * EMPTY and is not cached. The flex input rejects any kind for which this returns an empty
     * stack.
     */
    public ItemStack requiredFor(ItemStack kind) {
        if (kind.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return required.computeIfAbsent(kind.getItem(), item -> FlexItems.resolve(template, kind));
    }

    @Override
    public boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Always true, because the flex input's matchesAvailable already checks these items,
        // including the amounts reserved for kinds picked before.
        return true;
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel state) {
        var itemStorages = storages.getInputStorages(ItemPortStorage.class);
        for (ItemStack kind : state.getCaptured(from)) {
            // The chance is rolled once per captured kind, so with two kinds and chance 0.5 either
            // one, both or neither may be consumed. A chance of zero or below never consumes.
            if (chance <= 0 || !ChanceUtils.shouldProceed(chance)) {
                continue;
            }
            ItemStack needed = requiredFor(kind);
            if (needed.isEmpty()) {
                continue;
            }
            int remaining = count;
            for (ItemPortStorage storage : itemStorages) {
                // Matches by item alone and ignores components. extract returns the amount still
                // missing, which is carried to the next storage. Example: with count 4 and a first
                // storage holding 3, one remains and is taken from the next storage. Anything
                // still missing after the last storage is left unconsumed.
                remaining = storage.extract(s -> ItemStack.isSameItem(s, needed), remaining);
                if (remaining <= 0) {
                    break;
                }
            }
        }
    }

    @Override
    public void ditchRecipe(Level level, RecipeStorages storages, RecipeStateModel state) {
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel model, IFocusGroup focus, IJeiHelpers helpers, SlotGrid grid) {
        FlexRecipeIngredientEntry input = null;
        // Looks for the flex input whose name equals from; if there are several, the last one
        // wins. Without one, no slot is added.
        for (IRecipeIngredientEntry entry : model.inputs().inputs()) {
            if (entry instanceof FlexRecipeIngredientEntry flex && flex.getName().equals(from)) {
                input = flex;
            }
        }
        if (input == null) {
            return;
        }
        ArrayList<ItemStack> stacks = new ArrayList<>();
        for (ItemStack kind : input.examplesFor(model)) {
            // One stack per example, in the same order as the flex input's slot, each set to this
            // entry's count.
            stacks.add(requiredFor(kind).copyWithCount(count));
        }
        if (stacks.isEmpty()) {
            return;
        }
        var slot = grid.next();
        slot.setUsed();
        var rSlot = builder.addSlot(RecipeIngredientRole.INPUT, slot.getInnerX(), slot.getInnerY());
        slot.setBadgeCount(count);
        if (chance <= 0) {
            slot.setBadgeNotUsed();
        }
        // The badge overlay appears only for a count above one or for items that are never
        // consumed.
        if (count > 1 || chance <= 0) {
            rSlot.setOverlay(new SlotBadgeDrawable(count, chance <= 0), 0, 0);
        }
        rSlot.addItemStacks(stacks);
        IIngredientRenderer<ItemStack> defaultRenderer = helpers.getIngredientManager().getIngredientRenderer(VanillaTypes.ITEM_STACK);
        rSlot.setCustomRenderer(VanillaTypes.ITEM_STACK, new NoCountItemRenderer(defaultRenderer));
        rSlot.addRichTooltipCallback((v, list) -> {
            list.add(Component.translatable("jei.mm.recipe.flex_match").withStyle(ChatFormatting.DARK_AQUA));
            if (chance <= 0) {
                list.add(Component.translatable("jei.mm.not_used").withStyle(ChatFormatting.DARK_AQUA));
            } else if (chance < 1.0f) {
                // Example: a chance of 0.25 shows as 25.00.
                list.add(Component.translatable("jei.mm.recipe.chance_of_consumption", String.format("%.2f", chance * 100)).withStyle(ChatFormatting.DARK_AQUA));
            }
        });
        // Joining the flex input's group links this slot with that input's own slots.
        input.addToJeiGroup(rSlot);
    }

    @Override
    public JsonObject debugExpected(Level level, RecipeStorages storages, RecipeStateModel state, JsonObject json) {
        json.addProperty("from", from);
        json.addProperty("count", count);
        json.addProperty("chance", chance);
        var needed = new JsonArray();
        for (ItemStack kind : state.getCaptured(from)) {
            // One string per captured kind, giving the stack it requires.
            needed.add(String.valueOf(requiredFor(kind)));
        }
        json.add("required", needed);
        return json;
    }
}
