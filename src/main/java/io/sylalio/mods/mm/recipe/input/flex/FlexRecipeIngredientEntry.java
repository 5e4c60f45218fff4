/*
 * Chooses distinct item kinds from the input ports for each run, consumes them, and lays out their
 * JEI slots. canProcess calls pick, which gathers matching stacks and filters them with accepts.
 * pick then checks each kind's own amount and the amounts its bound match entries need on top of
 * earlier reservations, and fits its bound outputs into one shared output simulation. setPicked
 * stores the kinds, their number and the cost multiplier in the recipe state, where process and
 * the bound entries read them. Matches, outputs and cost are attached after construction, and
 * acceptance depends on them, while example lists and JEI pages are cached once non-empty.
 */
package io.sylalio.mods.mm.recipe.input.flex;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.compat.jei.NoCountItemRenderer;
import io.sylalio.mods.mm.compat.jei.SlotBadgeDrawable;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.compat.mysticalagriculture.MACrops;
import io.sylalio.mods.mm.config.MMConfig;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.item.BaseItemPortIngredient;
import io.sylalio.mods.mm.port.item.ItemPortHandler;
import io.sylalio.mods.mm.port.item.ItemPortStorage;
import io.sylalio.mods.mm.recipe.OutputSimulation;
import io.sylalio.mods.mm.recipe.RecipeBlockReason;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.recipe.flex.FlexCost;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.output.flex.FlexRecipeOutputEntry;
import io.sylalio.mods.mm.util.ChanceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Tier bounds rely on crop info from MACrops: with any bound set, a stack that has no crop info
 * for its item is never accepted.
 */
public class FlexRecipeIngredientEntry implements IRecipeIngredientEntry {
    // Upper bound on the JEI slot copies shown for one flex input.
    public static final int JEI_MAX_COPIES = 9;
    // Items per JEI page; larger tier groups are split into parts.
    public static final int JEI_SLOT_LIMIT = 100;
    /**
     * Model config key holding the index of the page whose items examplesFor returns.
     */
    public static final String JEI_PAGE = "_jeiPage";
    public static final String JEI_PAGE_TIER = "_jeiPageTier";
    public static final String JEI_PAGE_PART = "_jeiPagePart";
    /**
     * tier is -1 for items without crop info. part reads "i/n" when a tier group spans several
     * pages and is empty otherwise.
     */
    public record JeiPage(int tier, String part, List<ItemStack> items) {}
    @Getter
    private final String name;
    @Getter
    private final BaseItemPortIngredient ingredient;
    /**
     * Integer.MAX_VALUE means no kind limit; JEI then shows one copy and no kind tooltip.
     */
    @Getter
    private final int maxTypes;
    /**
     * Consumption chance rolled per kind. Zero or below means nothing is consumed, and the slot is
     * badged as not used.
     */
    private final double chance;
    private final List<Predicate<ItemStack>> exclude;
    /**
     * Inclusive tier bounds; null leaves that end open.
     */
    @Nullable
    private final Integer minTier;
    @Nullable
    private final Integer maxTier;
    @Nullable
    private FlexCost cost;
    private final List<FlexRecipeOutputEntry> outputs = new ArrayList<>();
    private final List<FlexMatchIngredientEntry> matches = new ArrayList<>();
    // Caches of the accepted examples and the JEI pages built from them.
    private volatile List<ItemStack> accepted;
    /**
     * Set only when accepted is already cached, so pages built from an uncached empty example list
     * are not kept.
     */
    private volatile List<JeiPage> pages;
    // JEI slots belonging to this flex input, including slots added by linked entries.
    private final List<IRecipeSlotBuilder> jeiGroup = new ArrayList<>();

    public FlexRecipeIngredientEntry(String name, BaseItemPortIngredient ingredient, int maxTypes, double chance, List<Predicate<ItemStack>> exclude, @Nullable Integer minTier, @Nullable Integer maxTier) {
        this.name = name;
        this.ingredient = ingredient;
        this.maxTypes = maxTypes;
        this.chance = chance;
        this.exclude = exclude;
        this.minTier = minTier;
        this.maxTier = maxTier;
    }

    /**
     * Each bound match must resolve a non-empty item for a kind before accepts takes that kind.
     * Binding after acceptedExamples has cached its result does not refresh the cache.
     */
    public void bindMatch(FlexMatchIngredientEntry match) {
        matches.add(match);
    }

    public void bindOutput(FlexRecipeOutputEntry output) {
        outputs.add(output);
    }

    public void bindCost(@Nullable FlexCost cost) {
        this.cost = cost;
    }

    /**
     * Example: maxTypes 3 with 20 examples gives 3 copies. maxTypes 12 with 5 examples gives
     * min(9, 5) = 5. No examples still gives 1.
     */
    public int jeiCopies(RecipeModel model) {
        if (maxTypes == Integer.MAX_VALUE || !MMConfig.JEI_FLEX_INPUT_COPIES) {
            return 1;
        }
        return Math.max(1, Math.min(Math.min(maxTypes, JEI_MAX_COPIES), examplesFor(model).size()));
    }

    /**
     * The group grows with every slot added until it is cleared.
     */
    public void clearJeiGroup() {
        jeiGroup.clear();
    }

    public void addToJeiGroup(IRecipeSlotBuilder slot) {
        jeiGroup.add(slot);
    }

    public List<IRecipeSlotBuilder> getJeiGroup() {
        return jeiGroup;
    }

    @Override
    public int jeiSlotCount(RecipeModel model) {
        return jeiCopies(model);
    }

    /**
     * Without a bound cost the global FlexCost is used; the multiplier depends only on how many
     * kinds were picked.
     */
    private void setPicked(RecipeStateModel state, List<ItemStack> picked) {
        state.setCaptured(name, picked);
        state.setCount(name, picked.size());
        state.setCostMultiplier((cost == null ? FlexCost.global() : cost).multiplier(picked.size()));
    }

    // Drops the last picked kind and recomputes the cost; false when at most one kind is picked.
    public boolean dropLastKind(RecipeStateModel state) {
        List<ItemStack> picked = state.getCaptured(name);
        if (picked.size() <= 1) {
            return false;
        }
        // Keeps the first n-1 kinds in pick order, so the last-priority kind is dropped.
        setPicked(state, picked.subList(0, picked.size() - 1));
        return true;
    }

    // A kind is accepted when it matches the ingredient, is not excluded, lies in the tier range,
    // and every bound match and output resolves to something for it.
    public boolean accepts(@Nullable Level level, ItemStack stack) {
        if (!ingredient.matches(stack)) {
            return false;
        }
        for (Predicate<ItemStack> excluded : exclude) {
            if (excluded.test(stack)) {
                return false;
            }
        }
        if (minTier != null || maxTier != null) {
            MACrops.Info crop = MACrops.forSeeds(stack.getItem());
            // Example: minTier 2 and maxTier 4 accept a tier 3 seed and reject a tier 5 seed or a
            // non-crop item.
            if (crop == null || (minTier != null && crop.tier() < minTier) || (maxTier != null && crop.tier() > maxTier)) {
                return false;
            }
        }
        for (FlexMatchIngredientEntry match : matches) {
            if (match.requiredFor(stack).isEmpty()) {
                return false;
            }
        }
        // level is null when called for JEI examples.
        for (FlexRecipeOutputEntry output : outputs) {
            if (output.resolve(level, stack).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // Picks up to maxTypes distinct kinds from the input ports that are accepted, fully available
    // together with their matches, and whose outputs fit.
    private List<ItemStack> pick(Level level, @Nullable RecipeStorages storages, RecipeStateModel state) {
        var picked = new ArrayList<ItemStack>();
        // Without storages nothing is picked, so canProcess fails.
        if (storages == null) {
            return picked;
        }
        var itemStorages = storages.getInputStorages(ItemPortStorage.class);
        var candidates = new ArrayList<ItemStack>();
        for (ItemPortStorage storage : itemStorages) {
            ItemPortHandler handler = storage.getHandler();
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                // Kinds are told apart by item and components. The first stack of each kind, in
                // storage then slot order, becomes the candidate.
                if (!stack.isEmpty() && ingredient.matches(stack) && !containsKind(candidates, stack)) {
                    candidates.add(stack);
                }
            }
        }
        // The state's comparator sets priority; without one, storage and slot order decide.
        if (state.getFlexInputOrder() != null) {
            candidates.sort(state.getFlexInputOrder());
        }
        // Match items needed by already picked kinds are reserved, so each further kind must fit on top.
        var reserved = new HashMap<Item, Integer>();
        OutputSimulation simulation = null;
        boolean outputsBlocked = false;
        // Stops once maxTypes kinds are picked; skipped candidates do not count toward the limit.
        for (int i = 0; i < candidates.size() && picked.size() < maxTypes; i++) {
            ItemStack stack = candidates.get(i);
            // enoughOf checks the kind's own full count, and matchesAvailable checks the match
            // items with the amounts already reserved added.
            if (!accepts(level, stack) || !enoughOf(itemStorages, stack) || !matchesAvailable(itemStorages, stack, reserved)) {
                continue;
            }
            // Outputs of all picked kinds are checked against one shared simulation, so they must
            // fit together; a kind whose outputs don't fit is skipped.
            var kindOutputs = new ArrayList<IPortIngredient>();
            for (FlexRecipeOutputEntry output : outputs) {
                IPortIngredient made = output.outputFor(level, stack, state);
                if (made != null) {
                    kindOutputs.add(made);
                }
            }
            // The simulation is created lazily, only when a kind actually has outputs.
            if (!kindOutputs.isEmpty() && simulation == null) {
                simulation = new OutputSimulation(level, storages);
            }
            if (!kindOutputs.isEmpty() && !simulation.tryAdd(level, state, kindOutputs)) {
                outputsBlocked = true;
                continue;
            }
            // Stored as single-item copies, so captured kinds carry no stack sizes.
            picked.add(stack.copyWithCount(1));
            for (FlexMatchIngredientEntry match : matches) {
                // Example: two picked kinds that each need 2 of the same match item reserve 4, so
                // a third such kind needs 6 present.
                reserved.merge(match.requiredFor(stack).getItem(), match.getCount(), Integer::sum);
            }
        }
        // The output block reason is set only when no kind could be picked and at least one
        // candidate was refused because its outputs did not fit.
        if (picked.isEmpty() && outputsBlocked) {
            state.markBlocked(RecipeBlockReason.Kind.OUTPUT, -1);
        }
        return picked;
    }

    private static boolean containsKind(List<ItemStack> stacks, ItemStack stack) {
        for (ItemStack each : stacks) {
            if (ItemStack.isSameItemSameComponents(each, stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Simulates extraction with canExtract, which returns what is still missing, carrying that
     * across storages. It is true once the ingredient count of this exact kind is covered.
     */
    private boolean enoughOf(List<ItemPortStorage> itemStorages, ItemStack stack) {
        int remaining = ingredient.getCount();
        Predicate<ItemStack> same = exactly(stack);
        for (ItemPortStorage s : itemStorages) {
            remaining = s.canExtract(same, remaining);
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesAvailable(List<ItemPortStorage> itemStorages, ItemStack kind, Map<Item, Integer> reserved) {
        HashMap<Item, Integer> needed = new HashMap<>();
        for (FlexMatchIngredientEntry match : matches) {
            // Sums needs per item, so two matches that require the same item for this kind count
            // together.
            needed.merge(match.requiredFor(kind).getItem(), match.getCount(), Integer::sum);
        }
        for (var entry : needed.entrySet()) {
            Item item = entry.getKey();
            int remaining = entry.getValue() + reserved.getOrDefault(item, 0);
            for (ItemPortStorage s : itemStorages) {
                // Counted by item alone, ignoring components, like the match entry's own
                // extraction.
                remaining = s.canExtract(st -> st.is(item), remaining);
                if (remaining <= 0) {
                    break;
                }
            }
            if (remaining > 0) {
                return false;
            }
        }
        return true;
    }

    // Matches the exact kind, components included.
    private static Predicate<ItemStack> exactly(ItemStack stack) {
        ItemStack copy = stack.copyWithCount(1);
        return s -> ItemStack.isSameItemSameComponents(s, copy);
    }

    @Override
    public boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel state) {
        // The pick is stored even when empty, which replaces any earlier capture.
        List<ItemStack> picked = pick(level, storages, state);
        setPicked(state, picked);
        return !picked.isEmpty();
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel state) {
        List<ItemStack> picked = state.getCaptured(name);
        if (picked.isEmpty()) {
            // Nothing captured yet: pick now.
            picked = pick(level, storages, state);
            setPicked(state, picked);
        }
        // Each kind rolls the chance separately. On success, the ingredient count of that exact
        // kind is extracted across storages, and any shortfall is left unconsumed.
        var itemStorages = storages.getInputStorages(ItemPortStorage.class);
        for (ItemStack kind : picked) {
            if (chance <= 0 || !ChanceUtils.shouldProceed(chance)) {
                continue;
            }
            int remaining = ingredient.getCount();
            Predicate<ItemStack> same = exactly(kind);
            for (ItemPortStorage storage : itemStorages) {
                remaining = storage.extract(same, remaining);
                if (remaining <= 0) {
                    break;
                }
            }
        }
    }

    @Override
    public void ditchRecipe(Level level, RecipeStorages storages, RecipeStateModel state) {
    }

    // Groups the accepted examples by crop tier and splits each group into pages of JEI_SLOT_LIMIT items.
    public List<JeiPage> jeiPages() {
        List<JeiPage> cachedPages = pages;
        if (cachedPages != null) {
            return cachedPages;
        }
        var groups = new TreeMap<Integer, List<ItemStack>>();
        for (ItemStack item : acceptedExamples()) {
            MACrops.Info crop = MACrops.forSeeds(item.getItem());
            // Items without crop info go under Integer.MAX_VALUE, so their group sorts after every
            // tier.
            groups.computeIfAbsent(crop == null ? Integer.MAX_VALUE : crop.tier(), k -> new ArrayList<>()).add(item);
        }
        var result = new ArrayList<JeiPage>();
        for (var group : groups.entrySet()) {
            List<ItemStack> items = group.getValue();
            int tier = group.getKey() == Integer.MAX_VALUE ? -1 : group.getKey();
            // Ceiling division: 250 items give 3 parts of 100, 100 and 50, labelled 1/3 to 3/3.
            // 100 items give one part with an empty label.
            int parts = (items.size() + JEI_SLOT_LIMIT - 1) / JEI_SLOT_LIMIT;
            for (int i = 0; i < parts; i++) {
                List<ItemStack> chunk = items.subList(i * JEI_SLOT_LIMIT, Math.min(items.size(), (i + 1) * JEI_SLOT_LIMIT));
                result.add(new JeiPage(tier, parts > 1 ? (i + 1) + "/" + parts : "", List.copyOf(chunk)));
            }
        }
        // Pages are cached only if the examples were cached, so an empty example list is rebuilt
        // on the next call.
        if (accepted != null) {
            pages = List.copyOf(result);
        }
        return result;
    }

    // With a page set in the model config, only that page's items; otherwise all accepted examples.
    public List<ItemStack> examplesFor(RecipeModel model) {
        if (model.config() != null && model.config().has(FlexRecipeIngredientEntry.JEI_PAGE)) {
            int page = model.config().get(FlexRecipeIngredientEntry.JEI_PAGE).getAsInt();
            List<JeiPage> pages = jeiPages();
            // A page index outside the list gives no items; jeiCopies then falls back to a single
            // slot.
            return page >= 0 && page < pages.size() ? pages.get(page).items() : List.of();
        }
        return acceptedExamples();
    }

    // Example stacks of the ingredient that this entry accepts, as single items.
    public List<ItemStack> acceptedExamples() {
        List<ItemStack> cached = accepted;
        if (cached != null) {
            return cached;
        }
        var list = new ArrayList<ItemStack>();
        for (ItemStack example : ingredient.exampleStacks()) {
            // No level is available here, so output resolution inside accepts gets null.
            if (accepts(null, example)) {
                list.add(example.copyWithCount(1));
            }
        }
        // Only a non-empty result is cached, since an empty one may fill later.
        if (!list.isEmpty()) {
            accepted = List.copyOf(list);
        }
        return list;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel model, IFocusGroup focus, IJeiHelpers helpers, SlotGrid grid) {
        List<ItemStack> examples = examplesFor(model);
        int copies = jeiCopies(model);
        // Built once and shared by every copy's tooltip.
        List<Component> kindLines = maxTypesTooltip();
        // Every copy shows the same example list and tooltip lines.
        for (int i = 0; i < copies; i++) {
            addJeiSlot(builder, helpers, grid, examples, kindLines);
        }
    }

    // Tooltip lines describing the kind limit and the tier range of the accepted crops.
    private List<Component> maxTypesTooltip() {
        // No kind lines for a single-kind or unlimited input.
        if (maxTypes <= 1 || maxTypes == Integer.MAX_VALUE) {
            return List.of();
        }
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        for (ItemStack item : acceptedExamples()) {
            MACrops.Info crop = MACrops.forSeeds(item.getItem());
            if (crop != null) {
                lowest = Math.min(lowest, crop.tier());
                highest = Math.max(highest, crop.tier());
            }
        }
        Component kinds;
        // If no accepted example has a tier, the plain limit text is used. A single tier gets its
        // own text, and otherwise the lowest to highest range is shown. Example: tiers 2, 3 and 5
        // show as 2 to 5.
        if (lowest == Integer.MAX_VALUE) {
            kinds = Component.translatable("jei.mm.recipe.flex_max_types", maxTypes);
        } else if (lowest == highest) {
            kinds = Component.translatable("jei.mm.recipe.flex_max_types_tier", maxTypes, lowest);
        } else {
            kinds = Component.translatable("jei.mm.recipe.flex_max_types_tiers", maxTypes, lowest, highest);
        }
        return List.of(
                kinds.copy().withStyle(ChatFormatting.GOLD),
                Component.translatable("jei.mm.recipe.flex_mixed").withStyle(ChatFormatting.GOLD));
    }

    private void addJeiSlot(IRecipeLayoutBuilder builder, IJeiHelpers helpers, SlotGrid grid, List<ItemStack> items, List<Component> kindLines) {
        var slot = grid.next();
        slot.setUsed();
        var rSlot = builder.addSlot(RecipeIngredientRole.INPUT, slot.getInnerX(), slot.getInnerY());
        // The badge shows the amount consumed per kind. JEI's default item renderer is wrapped in
        // NoCountItemRenderer.
        int count = ingredient.getCount();
        slot.setBadgeCount(count);
        if (chance <= 0) {
            slot.setBadgeNotUsed();
        }
        // Overlay only for counts above one or an input that is not used up.
        if (count > 1 || chance <= 0) {
            rSlot.setOverlay(new SlotBadgeDrawable(count, chance <= 0), 0, 0);
        }
        rSlot.addItemStacks(items);
        // Registers the slot in this input's group alongside slots that match entries add.
        addToJeiGroup(rSlot);
        IIngredientRenderer<ItemStack> defaultRenderer = helpers.getIngredientManager().getIngredientRenderer(VanillaTypes.ITEM_STACK);
        rSlot.setCustomRenderer(VanillaTypes.ITEM_STACK, new NoCountItemRenderer(defaultRenderer));
        rSlot.addRichTooltipCallback((v, list) -> {
            list.add(Component.translatable("jei.mm.recipe.flex_input").withStyle(ChatFormatting.DARK_AQUA));
            list.addAll(kindLines);
            if (chance <= 0) {
                list.add(Component.translatable("jei.mm.not_used").withStyle(ChatFormatting.DARK_AQUA));
            } else if (chance < 1.0f) {
                // Example: a chance of 0.25 shows as 25.00.
                list.add(Component.translatable("jei.mm.recipe.chance_of_consumption", String.format("%.2f", chance * 100)).withStyle(ChatFormatting.DARK_AQUA));
            }
        });
    }

    @Override
    public JsonObject debugExpected(Level level, RecipeStorages storages, RecipeStateModel state, JsonObject json) {
        json.addProperty("as", name);
        json.addProperty("maxTypes", maxTypes);
        json.addProperty("chance", chance);
        if (minTier != null) {
            json.addProperty("minTier", minTier);
        }
        if (maxTier != null) {
            json.addProperty("maxTier", maxTier);
        }
        json.addProperty("captured", String.valueOf(state.getCaptured(name)));
        // The ingredient writes its own debug view into a fresh object.
        json.add("ingredient", ingredient.debugInput(level, storages, new JsonObject()));
        return json;
    }
}
