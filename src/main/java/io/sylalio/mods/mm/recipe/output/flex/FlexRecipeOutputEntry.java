package io.sylalio.mods.mm.recipe.output.flex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.interop.MMInteropManager;
import io.sylalio.mods.mm.compat.jei.NoCountItemRenderer;
import io.sylalio.mods.mm.compat.jei.SlotBadgeDrawable;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.item.SingleItemPortIngredient;
import io.sylalio.mods.mm.recipe.OutputSimulation;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.recipe.flex.FlexItems;
import io.sylalio.mods.mm.recipe.flex.FlexTemplate;
import io.sylalio.mods.mm.recipe.input.flex.FlexRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.output.DisplayedOutput;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntry;
import io.sylalio.mods.mm.util.AmountRange;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Outputs, for each item captured by the paired {@code mm:input/flex} entry,
 * a stack derived from that captured item via a {@link FlexTemplate}.
 *
 * <p>There is no single configured output; the displayed outputs are
 * resolved from the paired input's examples
 * ({@link FlexRecipeIngredientEntry#acceptedExamples()}), and in JEI they
 * cycle on one output slot.
 *
 * <p>Chance is rolled via the recipe state's roll token, shared by all
 * captured items of one run.
 */
public class FlexRecipeOutputEntry implements IRecipeOutputEntry {
    @Getter
    private final String from;
    private final FlexTemplate template;
    private final int count;
    private final boolean copyComponents;
    private final double chance;
    private final boolean perTick;
    @Getter
    @Nullable
    private final String scaleBy;
    private final String chanceRollKey;

    /**
     * Recipe id passed to KubeJS flex output resolution; assigned in
     * {@link #bind}.
     */
    private ResourceLocation recipeId;
    /**
     * Paired input whose examples drive the displayed outputs; assigned in
     * {@link #bind}.
     */
    private FlexRecipeIngredientEntry input;
    /**
     * Cache keys include the input's data components only when
     * {@link #copyComponents} is set.
     * <p>Templated and server/KubeJS results are cached separately, so
     * {@code resolve(null, ...)} never returns a server-side result.
     */
    private final Map<Key, ItemStack> templateResults = new ConcurrentHashMap<>();
    private final Map<Key, ItemStack> serverResults = new ConcurrentHashMap<>();
    private final Map<OutputKey, SingleItemPortIngredient> outputIngredients = new ConcurrentHashMap<>();
    /** Displayed outputs, computed once a non-empty example resolves. */
    private volatile List<DisplayedOutput> displayed;

    private Key keyOf(ItemStack stack) {
        return new Key(stack.getItem(), copyComponents ? stack.getComponentsPatch() : DataComponentPatch.EMPTY);
    }

    public FlexRecipeOutputEntry(String from, FlexTemplate template, int count, boolean copyComponents, double chance, boolean perTick, @Nullable String scaleBy) {
        this.from = from;
        this.template = template;
        this.count = count;
        this.copyComponents = copyComponents;
        this.chance = chance;
        this.perTick = perTick;
        this.scaleBy = scaleBy;
        // The key is fixed when the entry is built, so every captured item of one run reads the
        // same roll token.
        this.chanceRollKey = "f" + AmountRange.nextRollKey();
    }

    /**
     * Binds the paired input and the recipe id used for KubeJS resolution.
     */
    public void bind(ResourceLocation recipeId, FlexRecipeIngredientEntry input) {
        this.recipeId = recipeId;
        this.input = input;
    }

    /**
     * The stack {@code inputStack} becomes for this recipe, cached per key.
     * On the server with KubeJS present, KubeJS gets the final say and
     * receives the template's result as base; without a level or on the
     * client the templated result is returned.
     */
    public ItemStack resolve(@Nullable Level level, ItemStack inputStack) {
        if (inputStack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        var key = keyOf(inputStack);
        // The templated result is cached even on the server path, because it is also the base
        // passed to KubeJS. Client and display calls then reuse it without resolving again.
        var templated = templateResults.computeIfAbsent(key, k -> fromTemplate(inputStack));
        if (level == null || level.isClientSide() || MMInteropManager.KUBEJS.isEmpty()) {
            return templated;
        }
        // KubeJS is asked once per key; later captured items with the same item and key components
        // get the cached pick.
        return serverResults.computeIfAbsent(key, k -> {
            // KubeJS gets copies: the input with a count of 1 and the templated stack, so edits it
            // makes cannot alter the cached templated result. Its pick is also cut to a count of
            // 1; the real amount is applied later in outputFor.
            var picked = MMInteropManager.KUBEJS.get().resolveFlexOutput(recipeId, from, inputStack.copyWithCount(1), templated.copy());
            return picked.isEmpty() ? ItemStack.EMPTY : picked.copyWithCount(1);
        });
    }

    private ItemStack fromTemplate(ItemStack inputStack) {
        var result = FlexItems.resolve(template, inputStack);
        if (result.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (copyComponents && !inputStack.getComponentsPatch().isEmpty()) {
            result.applyComponents(inputStack.getComponentsPatch());
        }
        return result;
    }

    private int amount(RecipeStateModel state) {
        return scaleBy == null ? count : IPortIngredient.scaleAmount(count, state.getCount(scaleBy));
    }

    private boolean shouldRun(@Nullable RecipeStateModel state) {
        // With a chance of 1 or more the entry always runs, even with a null state. Below that it
        // runs only when the roll token is at most the chance. For example, chance 0.25 with token
        // 0.4 skips.
        return chance >= 1 || (state != null && chance >= state.getRollToken(chanceRollKey));
    }

    /**
     * The resolved stack as a port output, cached by item, components and
     * amount so repeated checks see the same instance.
     */
    @Nullable
    public SingleItemPortIngredient outputFor(Level level, ItemStack captured, RecipeStateModel state) {
        var result = resolve(level, captured);
        var amount = amount(state);
        // Null means skip this captured item: the template or KubeJS gave nothing, or the scaled
        // amount is not positive.
        if (result.isEmpty() || amount <= 0) {
            return null;
        }
        // This key uses the result's full component patch, not the copyComponents-gated one, since
        // the template or KubeJS may set components of its own.
        return outputIngredients.computeIfAbsent(
                new OutputKey(new Key(result.getItem(), result.getComponentsPatch()), amount),
                k -> new SingleItemPortIngredient(BuiltInRegistries.ITEM.getKey(result.getItem()),
                        AmountRange.of(amount), null, false, result.getComponentsPatch()));
    }

    private List<IPortIngredient> outputsFor(Level level, RecipeStateModel state) {
        var outputs = new ArrayList<IPortIngredient>();
        for (var captured : state.getCaptured(from)) {
            var output = outputFor(level, captured, state);
            if (output == null) {
                Ref.LOG.debug("Flex recipe {} has no output for {}", recipeId, captured);
                continue;
            }
            outputs.add(output);
        }
        return outputs;
    }

    /**
     * A single output is checked on its own. Several outputs may route to
     * the same port, so they are checked together (see
     * {@link OutputSimulation}).
     */
    @Override
    public boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state) {
        if (!shouldRun(state)) {
            // A failed roll means nothing will be produced, so there is nothing that could fail to
            // fit.
            return true;
        }
        var outputs = outputsFor(level, state);
        if (outputs.size() == 1) {
            return outputs.get(0).canOutput(level, storages, state);
        }
        // With no outputs there is nothing to place, so the check passes.
        return outputs.isEmpty() || OutputSimulation.fitTogether(level, storages, state, outputs);
    }

    @Override
    public void output(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Exactly one of output and processTick acts, chosen by perTick.
        if (perTick || !shouldRun(state)) {
            return;
        }
        for (var output : outputsFor(level, state)) {
            output.output(level, storages, state);
        }
    }

    @Override
    public void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
        if (!perTick || !shouldRun(state)) {
            return;
        }
        for (var output : outputsFor(level, state)) {
            output.output(level, storages, state);
        }
    }

    @Override
    public List<IPortIngredient> plannedOutputs(Level level, RecipeStateModel state) {
        return perTick || !shouldRun(state) ? List.of() : outputsFor(level, state);
    }

    @Override
    public List<IPortIngredient> plannedTickOutputs(Level level, RecipeStateModel state) {
        // No roll is checked here, so per-tick outputs are planned only when their chance is
        // certain.
        return perTick && chance >= 1 ? outputsFor(level, state) : List.of();
    }

    @Override
    public void ditchRecipe(Level level, RecipeStorages storages, RecipeStateModel state) {
    }

    private List<ItemStack> exampleOutputs(List<ItemStack> inputs) {
        var outputs = new ArrayList<ItemStack>();
        for (var example : inputs) {
            // A null level keeps display on the templated result, so KubeJS is never called for
            // JEI. An empty result stays empty after copyWithCount.
            outputs.add(resolve(null, example).copyWithCount(count));
        }
        return outputs;
    }

    /**
     * Only the first non-empty example output is displayed.
     */
    @Override
    public List<DisplayedOutput> displayedOutputs() {
        var cached = displayed;
        if (cached != null) return cached;
        var outputs = input == null ? List.<ItemStack>of() : exampleOutputs(input.acceptedExamples());
        var result = new ArrayList<DisplayedOutput>();
        for (var output : outputs) {
            if (!output.isEmpty()) {
                result.add(new DisplayedOutput(new SingleItemPortIngredient(BuiltInRegistries.ITEM.getKey(output.getItem()),
                        AmountRange.of(count), null, false, output.getComponentsPatch()), chance));
                break;
            }
        }
        // An empty result is not cached, so a later call can still fill it, for example once bind
        // has run.
        if (result.isEmpty()) {
            return List.of();
        }
        return displayed = List.copyOf(result);
    }

    /**
     * Uses the shared grid's next slot, cycling through the outputs of the
     * input's examples for {@code model}.
     */
    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel model, IFocusGroup focus, IJeiHelpers helpers, SlotGrid grid) {
        var outputs = input == null ? List.<ItemStack>of() : exampleOutputs(input.examplesFor(model));
        if (outputs.isEmpty()) {
            return;
        }
        var slot = grid.next();
        slot.setUsed();
        var rSlot = builder.addSlot(RecipeIngredientRole.OUTPUT, slot.getInnerX(), slot.getInnerY());
        // The badge count is always recorded, but the overlay is drawn only for counts above 1.
        slot.setBadgeCount(count);
        if (count > 1) {
            rSlot.setOverlay(new SlotBadgeDrawable(count, false), 0, 0);
        }
        rSlot.addItemStacks(outputs);
        //the count is shown by the slot badge, so JEI's own count text is suppressed
        var defaultRenderer = helpers.getIngredientManager().getIngredientRenderer(VanillaTypes.ITEM_STACK);
        rSlot.setCustomRenderer(VanillaTypes.ITEM_STACK, new NoCountItemRenderer(defaultRenderer));
        //link this slot's examples with the paired input's slots
        if (input != null) {
            input.addToJeiGroup(rSlot);
        }
        var percent = chance * 100;
        // Going through Double.toString avoids the long binary expansion. For example, 0.07 * 100
        // = 7.000000000000001 prints "7", and 1/3 prints "33.3333".
        var percentStr = new BigDecimal(Double.toString(percent)).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        rSlot.addRichTooltipCallback((v, list) -> {
            list.add(Component.translatable("jei.mm.recipe.flex_output").withStyle(ChatFormatting.DARK_AQUA));
            if (chance < 1) {
                list.add(Component.translatable("jei.mm.recipe.chance_of_output", percentStr).withStyle(ChatFormatting.DARK_AQUA));
            }
            if (perTick) {
                list.add(Component.translatable("jei.mm.recipe.output_per_tick").withStyle(ChatFormatting.DARK_AQUA));
            }
            if (scaleBy != null) {
                list.add(Component.translatable("jei.mm.recipe.scaled_by", scaleBy).withStyle(ChatFormatting.DARK_AQUA));
            }
        });
    }

    /**
     * Reserves one slot, the most {@link #setRecipe} adds.
     */
    @Override
    public int jeiSlotCount(RecipeModel model) {
        // The slot is reserved even when setRecipe adds nothing because there are no examples.
        return 1;
    }

    @Override
    public JsonObject debugExpected(Level level, RecipeStorages storages, RecipeStateModel model, JsonObject json) {
        json.addProperty("from", from);
        json.addProperty("chance", chance);
        json.addProperty("perTick", perTick);
        json.addProperty("amount", amount(model));
        var resolved = new JsonArray();
        for (var captured : model.getCaptured(from)) {
            resolved.add(String.valueOf(resolve(level, captured)));
        }
        json.add("resolved", resolved);
        return json;
    }

    /**
     * Equality uses the item and the patch, so stacks that differ only in count share a key.
     */
    private record Key(net.minecraft.world.item.Item item, DataComponentPatch components) {
    }

    private record OutputKey(Key item, int amount) {
    }
}
