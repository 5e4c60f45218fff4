package io.sylalio.mods.mm.pattern;

import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.item.BaseItemPortIngredient;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.flex.RecipeMode;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.input.consume.ConsumeRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntry;
import io.sylalio.mods.mm.recipe.output.simple.SimpleRecipeOutputEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the machine recipe a pattern asks for.
 *
 * - Only fixed recipes are considered.
 * - A recipe input the pattern does not carry blocks the recipe unless it is
 *   optional (a chance of zero or less, or per tick).
 * - Every pattern input must be taken by some recipe input; spare inputs
 *   block the recipe.
 * - A recipe may surely make more of the primary output than the pattern
 *   asked for, but not less.
 */
public final class PatternRecipeMatcher {
    private PatternRecipeMatcher() {
    }

    /**
     * Null when no fixed recipe fits. Several fitting recipes resolve by lowest id, so the list
     * order does not change the result.
     */
    @Nullable
    public static RecipeModel match(List<RecipeModel> recipes, PatternSpec spec) {
        RecipeModel best = null;
        for (RecipeModel recipe : recipes) {
            if (recipe.mode() != RecipeMode.FIXED) continue;
            if (inputMismatch(recipe, spec) != null) continue;
            if (!makesPrimaryOutput(recipe, spec)) continue;
            // Of all fitting recipes the lowest id wins, independent of list order
            if (best == null
                    || recipe.id().toString().compareTo(best.id().toString()) < 0) best = recipe;
        }
        return best;
    }

    /**
     * Why a pattern has no recipe. Null when a recipe matches. Otherwise the
     * pattern is compared against the fixed recipe that surely makes the
     * primary output and shares the most input resources with the pattern.
     */
    @Nullable
    public static PatternMismatch explain(List<RecipeModel> recipes, PatternSpec spec) {
        // A pattern that has a recipe has nothing to explain.
        if (PatternRecipeMatcher.match(recipes, spec) != null) return null;
        PatternIngredient primaryOutput = spec.primaryOutput();
        RecipeModel closest = null;
        // Holds the sure primary output amount of the closest recipe, reported as the last value
        // of an output amount mismatch.
        long closestOutput = 0;
        // Starts below zero, so the first candidate always takes the first branch even with no
        // shared resources. The tie test therefore never reads a null closest.
        int sharedBest = -1;
        for (RecipeModel recipe : recipes) {
            long outputs = sureAmountOf(recipe, primaryOutput);
            // Only fixed recipes that surely make at least some of the primary output are
            // candidates.
            if (recipe.mode() != RecipeMode.FIXED || outputs <= 0) continue;
            int shared = sharedResources(recipe, spec);
            if (shared > sharedBest
                    || (shared == sharedBest && recipe.id().toString().compareTo(closest.id().toString()) < 0)) {
                closest = recipe;
                closestOutput = outputs;
                sharedBest = shared;
            }
        }
        // No fixed recipe surely makes the primary output at all.
        if (closest == null) return new PatternMismatch(PatternMismatch.Reason.NO_OUTPUT, primaryOutput.id(), primaryOutput.amount(), 0);
        // Input problems are reported before any output shortage.
        PatternMismatch inputs = inputMismatch(closest, spec);
        if (inputs != null) return inputs;
        // Inputs fit here, so the closest recipe surely makes less than the pattern asked for.
        return new PatternMismatch(PatternMismatch.Reason.OUTPUT_AMOUNT, primaryOutput.id(), primaryOutput.amount(), closestOutput);
    }

    /**
     * Counts pattern inputs whose kind and id appear among the recipe's consumed inputs. Amounts
     * and NBT are ignored, and each pattern input counts at most once.
     */
    private static int sharedResources(RecipeModel recipe, PatternSpec spec) {
        int shared = 0;
        for (PatternIngredient given : spec.inputs()) {
            for (IRecipeIngredientEntry entry : recipe.inputs().inputs()) {
                PatternIngredient adaptable = entry instanceof ConsumeRecipeIngredientEntry consume ? consume.getIngredient().asPatternIngredient() : null;
                if (adaptable != null && adaptable.kind() == given.kind() && adaptable.id().equals(given.id())) {
                    shared++;
                    break;
                }
            }
        }
        return shared;
    }

    /** The first input that stops the pattern feeding this recipe, if any. */
    @Nullable
    private static PatternMismatch inputMismatch(RecipeModel recipe, PatternSpec spec) {
        // A working copy, so each pattern input can feed only one recipe input, and whatever is
        // left over shows up as extra.
        List<PatternIngredient> remaining = new ArrayList<>(spec.inputs());
        for (IRecipeIngredientEntry entry : recipe.inputs().inputs()) {
            if (!(entry instanceof ConsumeRecipeIngredientEntry consume)) continue;
            IPortIngredient ingredient = consume.getIngredient();
            PatternIngredient adaptable = ingredient.asPatternIngredient();
            // Ingredients without a pattern form are skipped
            if (adaptable == null) continue;
            // Optional inputs may go unmatched without blocking the recipe.
            boolean optional = consume.getChance() <= 0.0d || consume.isPerTick();
            int matched = -1;
            for (int i = 0; i < remaining.size(); i++) {
                // Amounts must be equal. Because the spec merges same resources, 2 and 3 iron
                // become 5, and a recipe wanting 2 iron is reported as a wrong amount (given 5,
                // wanted 2).
                if (remaining.get(i).amount() != adaptable.amount()) continue;
                // The first fitting pattern input is taken, with no later reassignment.
                if (accepts(ingredient, adaptable, remaining.get(i))) {
                    matched = i;
                    break;
                }
            }
            if (matched >= 0) {
                remaining.remove(matched);
            } else if (!optional) {
                // The same resource in a different amount is reported as a wrong amount,
                // not as a missing ingredient
                for (PatternIngredient given : remaining) {
                    if (given.kind() == adaptable.kind() && given.id().equals(adaptable.id())) {
                        return new PatternMismatch(PatternMismatch.Reason.AMOUNT, adaptable.id(), given.amount(), adaptable.amount());
                    }
                }
                // The pattern gives none of this resource, so the given amount is zero.
                return new PatternMismatch(PatternMismatch.Reason.MISSING, adaptable.id(), 0, adaptable.amount());
            }
        }
        // Only the first unclaimed pattern input is reported as extra.
        return remaining.isEmpty() ? null
                : new PatternMismatch(PatternMismatch.Reason.EXTRA, remaining.get(0).id(), remaining.get(0).amount(), 0);
    }

    /**
     * The caller has already compared amounts. Kind and id must agree before any finer check.
     */
    private static boolean accepts(IPortIngredient ingredient, PatternIngredient adaptable, PatternIngredient given) {
        if (adaptable.kind() != given.kind() || !adaptable.id().equals(given.id())) return false;
        // Items are judged by the ingredient itself, components included
        if (ingredient instanceof BaseItemPortIngredient item) {
            // Builds a one-item stack carrying the pattern's components, so the item ingredient's
            // own test decides.
            var stack = new ItemStack(BuiltInRegistries.ITEM.get(given.id()));
            if (given.components() != null) stack.applyComponents(given.components());
            return item.matches(stack);
        }
        return adaptable.sameResource(given);
    }

    private static boolean makesPrimaryOutput(RecipeModel recipe, PatternSpec spec) {
        // More is fine, a shortage is not
        return sureAmountOf(recipe, spec.primaryOutput()) >= spec.primaryOutput().amount();
    }

    /**
     * Counts only outputs with a chance of at least one that are not per tick. It takes the
     * largest single entry, not the sum, so entries of 3 and 5 give 5.
     */
    private static long sureAmountOf(RecipeModel recipe, PatternIngredient resource) {
        long sure = 0;
        for (IRecipeOutputEntry entry : recipe.outputs().outputs()) {
            if (!(entry instanceof SimpleRecipeOutputEntry simple)) continue;
            if (simple.getChance() < 1.0d || simple.isPerTick()) continue;
            PatternIngredient adaptable = simple.getIngredient().asPatternIngredient();
            if (adaptable != null && adaptable.sameResource(resource)) {
                sure = Math.max(sure, adaptable.amount());
            }
        }
        return sure;
    }
}
