/*
 * Produces a recipe output by merging the enchantments of the items the recipe consumed. results()
 * picks a single base stack, collects every enchantment level from every consumed item, combines
 * the levels per enchantment, then gives each enchantment to the base or to a leftover book.
 * canOutput, output and debugExpected each recompute results() from the same state, so they see
 * the same stacks. parse reads the JSON with defaults, the constructor clamps every configured
 * cap, and setRecipe shows the output slot and cap tooltips in JEI.
 */
package io.sylalio.mods.mm.recipe.output.enchant;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.compat.jei.SlotGridEntry;
import io.sylalio.mods.mm.compat.jei.ingredient.MMJeiIngredients;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntry;
import io.sylalio.mods.mm.util.ParserUtils;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

/**
 * Combines the enchantments of several consumed items (typically gear and/or
 * books) into a single output item, honoring enchantment compatibility and
 * per-enchantment maximum levels.
 *
 * The base item takes every enchantment it supports that is compatible with
 * those already merged; the remainder goes to an extra enchanted book when
 * [leftoverBook] is set and is dropped otherwise.
 */
public class MergeEnchantmentsOutputEntry implements IRecipeOutputEntry {

    /**
     * Upper bound used by clampLevel, so every configured cap lies in 1..255.
     */
    private static final int LEVEL_LIMIT = 255;

    private final Item item;
    private final TagKey<Item> tag;
    /**
     * Null means no global cap; combine then falls back to the per-enchantment map or the
     * enchantment's own maximum.
     */
    private final Integer maxLevel;
    /**
     * Copied into a LinkedHashMap in JSON order, which sets the order of tooltip lines and debug
     * output.
     */
    private final Map<ResourceLocation, Integer> maxLevels;
    private final boolean allowConflicting;
    private final boolean allowUnsupported;
    private final boolean leftoverBook;

    public MergeEnchantmentsOutputEntry(Item item, TagKey<Item> tag, Integer maxLevel, Map<ResourceLocation, Integer> maxLevels, boolean allowConflicting, boolean allowUnsupported, boolean leftoverBook) {
        this.item = item;
        this.tag = tag;
        this.maxLevel = maxLevel == null ? null : clampLevel(maxLevel);
        this.maxLevels = new LinkedHashMap<>();
        maxLevels.forEach((id, level) -> this.maxLevels.put(id, clampLevel(level)));
        this.allowConflicting = allowConflicting;
        this.allowUnsupported = allowUnsupported;
        this.leftoverBook = leftoverBook;
    }

    /**
     * "item" may be "#tag" or an item id, and an unknown id throws; without it both stay null and
     * any enchantable or enchanted non-book is the base. The allow flags default to false and
     * leftoverBook to true.
     */
    public static IRecipeOutputEntry parse(JsonObject json) {
        Item item = null;
        TagKey<Item> tag = null;
        if (json.has("item")) {
            String raw = json.get("item").getAsString();
            if (raw.startsWith("#")) {
                tag = TagKey.create(Registries.ITEM, ParserUtils.parseId(new JsonPrimitive(raw.substring(1))));
            } else {
                ResourceLocation itemId = ParserUtils.parseId(json, "item");
                if (!BuiltInRegistries.ITEM.containsKey(itemId)) {
                    throw new RuntimeException(String.format("Could not find item [%s] which is required by an MM recipe", itemId));
                }
                item = BuiltInRegistries.ITEM.get(itemId);
            }
        }

        Integer maxLevel = json.has("maxLevel") ? json.get("maxLevel").getAsInt() : null;

        Map<ResourceLocation, Integer> maxLevels = new LinkedHashMap<>();
        if (json.has("maxLevels")) {
            for (var entry : json.getAsJsonObject("maxLevels").entrySet()) {
                maxLevels.put(ParserUtils.parseId(new JsonPrimitive(entry.getKey())), entry.getValue().getAsInt());
            }
        }

        boolean allowConflicting = json.has("allowConflicting") && json.get("allowConflicting").getAsBoolean();
        boolean allowUnsupported = json.has("allowUnsupported") && json.get("allowUnsupported").getAsBoolean();
        boolean leftoverBook = !json.has("leftoverBook") || json.get("leftoverBook").getAsBoolean();

        return new MergeEnchantmentsOutputEntry(item, tag, maxLevel, maxLevels, allowConflicting, allowUnsupported, leftoverBook);
    }

    /**
     * For example 0 becomes 1 and 300 becomes 255.
     */
    private static int clampLevel(int level) {
        return Math.max(1, Math.min(level, LEVEL_LIMIT));
    }

    @Override
    public boolean usesConsumedItems() {
        return true;
    }

    private static boolean isBook(ItemStack stack) {
        return stack.is(Items.BOOK) || stack.is(Items.ENCHANTED_BOOK);
    }

    /**
     * An explicit item wins over a tag, and the default test excludes plain and enchanted books so
     * they only supply enchantments.
     */
    private boolean isBase(ItemStack stack) {
        if (item != null) {
            return stack.is(item);
        }
        if (tag != null) {
            return stack.is(tag);
        }
        return !isBook(stack) && (stack.isEnchantable() || stack.isEnchanted());
    }

    /**
     * The first matching non-empty stack in list order is copied as one item, leaving the consumed
     * list untouched. With no match, a new enchanted book is the base only when no tag is set and
     * the item is null or the enchanted book; otherwise the empty result means no output.
     */
    private ItemStack base(List<ItemStack> consumed) {
        for (ItemStack stack : consumed) {
            if (!stack.isEmpty() && isBase(stack)) {
                return stack.copyWithCount(1);
            }
        }
        if (tag == null && (item == null || item == Items.ENCHANTED_BOOK)) {
            return new ItemStack(Items.ENCHANTED_BOOK);
        }
        return ItemStack.EMPTY;
    }

    /**
     * The base is always the first element, so this returns it without any leftover book.
     */
    public ItemStack result(RecipeStateModel state) {
        List<ItemStack> results = results(state);
        return results.isEmpty() ? ItemStack.EMPTY : results.get(0);
    }

    /**
     * The full output of the merge: the base item plus an optional leftover
     * enchanted book. Used both for the actual output and to check whether
     * the output storages can take everything.
     */
    public List<ItemStack> results(RecipeStateModel state) {
        List<ItemStack> consumed = state == null || state.getConsumedItems() == null ? List.of() : state.getConsumedItems();
        ItemStack result = base(consumed);
        if (result.isEmpty()) {
            return List.of();
        }

        // The base's current enchantments are read to sort them first; the base is also among the
        // consumed stacks, so its levels are counted in the merge too.
        Set<Holder<Enchantment>> own = EnchantmentHelper.getEnchantmentsForCrafting(result).keySet();

        Map<Holder<Enchantment>, IntList> levels = new LinkedHashMap<>();
        for (ItemStack stack : consumed) {
            // Each unit of count adds its levels separately: a stack of two Sharpness III books
            // adds III twice.
            for (int i = 0; i < stack.getCount(); i++) {
                // Both applied and stored (book) enchantments are gathered into the same
                // per-enchantment list.
                collect(levels, stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
                collect(levels, stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY));
            }
        }

        Object2IntMap<Holder<Enchantment>> combined = new Object2IntOpenHashMap<>();
        levels.forEach((holder, list) -> combined.put(holder, combine(holder, list)));

        List<Holder<Enchantment>> order = new ArrayList<>(combined.keySet());
        // Enchantments already on the base come first, then higher combined level, then registry
        // id as a stable tie-break; earlier ones claim the base first, so later incompatible ones
        // become leftovers.
        order.sort(Comparator
                .<Holder<Enchantment>, Boolean> comparing(h -> !own.contains(h))
                .thenComparing(h -> -combined.getInt(h))
                .thenComparing(MergeEnchantmentsOutputEntry::key));

        // An enchanted-book base skips the support check in accepts, since a book supports no
        // enchantment directly.
        boolean book = result.is(Items.ENCHANTED_BOOK);
        ItemEnchantments.Mutable merged = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        ItemEnchantments.Mutable leftover = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        for (Holder<Enchantment> holder : order) {
            if (accepts(result, book, merged, holder)) {
                merged.set(holder, combined.getInt(holder));
            } else {
                leftover.set(holder, combined.getInt(holder));
            }
        }
        // This replaces whatever the base copy carried with the merged set.
        EnchantmentHelper.setEnchantments(result, merged.toImmutable());

        // With leftoverBook false the leftover enchantments are discarded and only the base is
        // returned.
        if (leftoverBook && !leftover.keySet().isEmpty()) {
            ItemStack extra = new ItemStack(Items.ENCHANTED_BOOK);
            EnchantmentHelper.setEnchantments(extra, leftover.toImmutable());
            return List.of(result, extra);
        }
        return List.of(result);
    }

    private static void collect(Map<Holder<Enchantment>, IntList> levels, ItemEnchantments from) {
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : from.entrySet()) {
            levels.computeIfAbsent(entry.getKey(), k -> new IntArrayList()).add(entry.getIntValue());
        }
    }

    /**
     * Sorted levels merge anvil-style: equal neighbours step up by one, otherwise the higher wins.
     * [2,3,3] gives 2, then 3, then 4; [2,2,2] gives 3, then stays 3. The cap is the
     * per-enchantment entry, else the global cap, else the larger of the enchantment's maximum and
     * the highest input, so two Sharpness V (max 5) merge to 6 and are capped back to 5.
     */
    private int combine(Holder<Enchantment> holder, IntList list) {
        list.sort(null);
        // The list is never empty, because collect creates it only while adding a level.
        int level = list.getInt(0);
        for (int i = 1; i < list.size(); i++) {
            int next = list.getInt(i);
            level = level == next ? level + 1 : Math.max(level, next);
        }

        Integer specific = holder.unwrapKey().map(k -> maxLevels.get(k.location())).orElse(null);
        int cap = specific != null ? specific
                : maxLevel != null ? maxLevel
                : Math.max(holder.value().getMaxLevel(), list.getInt(list.size() - 1));
        return Math.min(level, cap);
    }

    /**
     * The support check is skipped for book results or when allowUnsupported is set; compatibility
     * is tested only against enchantments already merged, so sort order decides which side of a
     * conflict wins.
     */
    private boolean accepts(ItemStack result, boolean book, ItemEnchantments.Mutable merged, Holder<Enchantment> holder) {
        if (!allowUnsupported && !book && !result.supportsEnchantment(holder)) {
            return false;
        }
        if (allowConflicting) {
            return true;
        }
        for (Holder<Enchantment> other : merged.keySet()) {
            if (!Enchantment.areCompatible(other, holder)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unregistered holders get an empty key and sort first among otherwise equal entries.
     */
    private static String key(Holder<Enchantment> holder) {
        return holder.unwrapKey().map(k -> k.location().toString()).orElse("");
    }

    @Override
    public boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state) {
        if (storages == null) {
            return false;
        }
        // Results are recomputed from the state, so the check sees the same stacks that output
        // will insert. Every stack, including the leftover book, must fit beside the others, so
        // each goes into copies of the output storages that the next one is checked against.
        RecipeStorages trial = storages.simulationCopy(level.registryAccess());
        // An empty result list, when there is no base, passes this loop, so canOutput is true and
        // output inserts nothing.
        for (ItemStack stack : results(state)) {
            if (!fits(trial, stack)) {
                return false;
            }
        }
        return true;
    }

    private static boolean fits(RecipeStorages storages, ItemStack stack) {
        // Each result is a single item, put into the copies. The remaining count is passed from
        // storage to storage until it reaches zero.
        int remaining = 1;
        for (var storage : storages.getOutputItemStorages(stack.getItem())) {
            remaining = storage.insert(stack, remaining);
            if (remaining <= 0) {
                return true;
            }
        }
        // Reached when every output storage for this item has been tried without placing the
        // single item.
        return false;
    }

    @Override
    public void output(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Inserts into the real storages in the same order fits() used on the copies, stopping
        // once the single item is placed.
        for (ItemStack stack : results(state)) {
            int remaining = 1;
            for (var storage : storages.getOutputItemStorages(stack.getItem())) {
                if (remaining <= 0) {
                    break;
                }
                remaining = storage.insert(stack, remaining);
            }
        }
    }

    @Override
    public void ditchRecipe(Level level, RecipeStorages storages, RecipeStateModel state) {
    }

    /**
     * Claims the next grid slot and marks it used; the tooltip explains the merge and lists the
     * global cap, each per-enchantment cap and the leftover-book setting.
     */
    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel model, IFocusGroup focus, IJeiHelpers helpers, SlotGrid grid) {
        SlotGridEntry slot = grid.next();
        slot.setUsed();
        builder.addSlot(RecipeIngredientRole.OUTPUT, slot.getInnerX(), slot.getInnerY())
                .addIngredients(MMJeiIngredients.ITEM, displayStacks())
                .addRichTooltipCallback((v, list) -> {
                    list.add(Component.translatable("jei.mm.recipe.merge_enchantments").withStyle(ChatFormatting.DARK_AQUA));
                    if (maxLevel != null) {
                        list.add(Component.translatable("jei.mm.recipe.merge_enchantments.max_level", maxLevel).withStyle(ChatFormatting.DARK_AQUA));
                    }
                    maxLevels.forEach((id, level) -> list.add(Component.translatable("jei.mm.recipe.merge_enchantments.max_level_of", Component.translatable(Util.makeDescriptionId("enchantment", id)), level).withStyle(ChatFormatting.DARK_AQUA)));
                    if (leftoverBook) {
                        list.add(Component.translatable("jei.mm.recipe.merge_enchantments.leftover").withStyle(ChatFormatting.DARK_AQUA));
                    }
                });
    }

    /**
     * Shows the configured item or every member of the tag, falling back to an enchanted book when
     * the tag resolves to nothing or neither is set.
     */
    private List<ItemStack> displayStacks() {
        if (item != null) {
            return List.of(new ItemStack(item));
        }
        if (tag != null) {
            List<ItemStack> stacks = new ArrayList<>();
            BuiltInRegistries.ITEM.getTagOrEmpty(tag).forEach(h -> stacks.add(new ItemStack(h)));
            if (!stacks.isEmpty()) {
                return stacks;
            }
        }
        return List.of(new ItemStack(Items.ENCHANTED_BOOK));
    }

    /**
     * Writes the parsed settings back as JSON, with an empty item string when neither item nor tag
     * is set, and adds the stacks results() would produce for this state.
     */
    @Override
    public JsonObject debugExpected(Level level, RecipeStorages storages, RecipeStateModel model, JsonObject json) {
        json.addProperty("item", item != null ? BuiltInRegistries.ITEM.getKey(item).toString() : tag != null ? "#" + tag.location() : "");
        if (maxLevel != null) {
            json.addProperty("maxLevel", maxLevel);
        }
        if (!maxLevels.isEmpty()) {
            JsonObject levels = new JsonObject();
            maxLevels.forEach((id, cap) -> levels.addProperty(id.toString(), cap));
            json.add("maxLevels", levels);
        }
        json.addProperty("allowConflicting", allowConflicting);
        json.addProperty("allowUnsupported", allowUnsupported);
        json.addProperty("leftoverBook", leftoverBook);
        json.addProperty("result", results(model).toString());
        return json;
    }
}
