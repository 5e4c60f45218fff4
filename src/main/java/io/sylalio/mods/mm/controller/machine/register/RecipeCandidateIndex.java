/*
 * Indexes a fixed list of recipes by each item they need. A lookup against the available items,
 * fluids and energy then tests only the recipes that share an item with the input, plus the
 * recipes that need no item. collect() returns full matches and nearMisses() returns item-sharing
 * recipes that fail the test, both as ascending positions into the list. The two bit sets are
 * scratch space shared by both methods and are emptied at the end of each, so calls must not
 * overlap.
 */
package io.sylalio.mods.mm.controller.machine.register;

import io.sylalio.mods.mm.recipe.RecipeModel;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/// Lookup index of recipe positions keyed by required item.
final class RecipeCandidateIndex {

    private final List<RecipeModel> recipes;
    private final RecipeRequirements[] requirements;
    /**
     * Maps an item id to the position of every recipe needing it, so a recipe needing two items is
     * listed under both.
     */
    private final Map<ResourceLocation, int[]> positionsByItem = new HashMap<>();
    /**
     * Holds the recipes that need no item; no item key reaches them, so collect() scans them on
     * every call.
     */
    private final int[] unindexed;
    /**
     * tested stops a recipe listed under several input items from being checked twice; found
     * gathers results so they come out sorted by position.
     */
    private final BitSet tested = new BitSet();
    private final BitSet found = new BitSet();

    RecipeCandidateIndex(List<RecipeModel> recipes) {
        this.recipes = List.copyOf(recipes);
        this.requirements = new RecipeRequirements[this.recipes.size()];
        var byItem = new HashMap<ResourceLocation, IntArrayList>();
        var none = new IntArrayList();
        for (var i = 0; i < this.recipes.size(); i++) {
            var req = RecipeRequirements.of(this.recipes.get(i));
            requirements[i] = req;
            if (req.itemIds().isEmpty()) {
                none.add(i);
            } else {
                for (var item : req.itemIds()) {
                    byItem.computeIfAbsent(item, key -> new IntArrayList()).add(i);
                }
            }
        }
        byItem.forEach((item, positions) -> positionsByItem.put(item, positions.toIntArray()));
        unindexed = none.toIntArray();
    }

    int size() { return recipes.size(); }

    RecipeModel recipe(int position) { return recipes.get(position); }

    RecipeRequirements requirements(int position) { return requirements[position]; }

    void collect(Set<ResourceLocation> itemIds,
                 Set<ResourceLocation> fluidIds,
                 boolean hasEnergy,
                 IntArrayList out) {
        out.clear();
        // Item-free recipes are tested first; for them only the fluid and energy parts of
        // matches() can fail.
        collect(unindexed, itemIds, fluidIds, hasEnergy);
        for (var item : itemIds) {
            var positions = positionsByItem.get(item);
            if (positions != null) {
                collect(positions, itemIds, fluidIds, hasEnergy);
            }
        }
        // Walking the bit set yields each matching position once, in ascending order, whatever
        // order the input items were visited in.
        for (var position = found.nextSetBit(0); position >= 0; position = found.nextSetBit(position + 1)) {
            out.add(position);
        }
        tested.clear();
        found.clear();
    }

    void nearMisses(Set<ResourceLocation> itemIds,
                    Set<ResourceLocation> fluidIds,
                    boolean hasEnergy,
                    int limit,
                    IntArrayList out) {
        out.clear();
        for (var item : itemIds) {
            var positions = positionsByItem.get(item);
            if (positions == null) continue;
            for (var position : positions) {
                if (tested.get(position)) continue;
                tested.set(position);
                // This is the inverted test: with input {A}, a recipe needing A and B lands here,
                // while one needing only A does not. Item-free recipes are never reached.
                if (!matches(requirements[position], itemIds, fluidIds, hasEnergy)) {
                    found.set(position);
                }
            }
        }
        // Stops at limit results, keeping the lowest positions first; a limit of zero or less
        // returns nothing.
        for (var position = found.nextSetBit(0);
             position >= 0 && out.size() < limit;
             position = found.nextSetBit(position + 1)) {
            out.add(position);
        }
        tested.clear();
        found.clear();
    }

    private void collect(int[] positions,
                         Set<ResourceLocation> itemIds,
                         Set<ResourceLocation> fluidIds,
                         boolean hasEnergy) {
        for (var position : positions) {
            if (tested.get(position)) continue;
            tested.set(position);
            if (matches(requirements[position], itemIds, fluidIds, hasEnergy)) {
                found.set(position);
            }
        }
    }

    /**
     * The input must contain every required item and fluid, and energy matters only when the
     * recipe needs it. Example: needs {A, B} without energy, input {A, B, C} with no energy, gives
     * true.
     */
    static boolean matches(RecipeRequirements needs,
                           Set<ResourceLocation> itemIds,
                           Set<ResourceLocation> fluidIds,
                           boolean hasEnergy) {
        return itemIds.containsAll(needs.itemIds())
            && fluidIds.containsAll(needs.fluidIds())
            && (!needs.energy() || hasEnergy);
    }
}
