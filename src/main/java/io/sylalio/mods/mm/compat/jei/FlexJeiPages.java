/*
 * expand scans the inputs for the first flexible entry. It returns the recipe unchanged when there
 * is no flexible entry, no config, or only one untiered page. Otherwise it builds one copy per
 * page spec.
 */
package io.sylalio.mods.mm.compat.jei;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.input.flex.FlexRecipeIngredientEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns one recipe into several JEI recipes when its first flexible ingredient
 * asks for pages. Each page is a copy of the recipe whose config carries the
 * page index, the page's tier and its part under `_jeiPage`, `_jeiPageTier`
 * and `_jeiPagePart`.
 */
public final class FlexJeiPages {

    private FlexJeiPages() {
    }

    /** The recipes JEI should show for one original recipe. */
    public static List<RecipeModel> expand(RecipeModel recipe) {
        FlexRecipeIngredientEntry flex = null;
        for (IRecipeIngredientEntry input : recipe.inputs().inputs()) {
            if (input instanceof FlexRecipeIngredientEntry f) {
                flex = f;
                break;
            }
        }
        // A recipe without a config has nowhere to put the page keys, so it stays whole.
        if (flex == null || recipe.config() == null) {
            return List.of(recipe);
        }

        var pagesSpec = flex.jeiPages();
        // Examples: an empty list or one page with tier -1 stays single; one page with tier 2
        // still expands, so that its tier is written into the config.
        boolean single = pagesSpec.size() <= 1 && pagesSpec.stream().noneMatch(p -> p.tier() >= 0);
        if (single) {
            return List.of(recipe);
        }

        var pages = new ArrayList<RecipeModel>();
        for (int i = 0; i < pagesSpec.size(); i++) {
            // A deep copy per page keeps each page's keys out of the original config and out of
            // the other pages.
            JsonObject config = recipe.config().deepCopy();
            config.addProperty("_jeiPage", i);
            config.addProperty("_jeiPageTier", pagesSpec.get(i).tier());
            config.addProperty("_jeiPagePart", pagesSpec.get(i).part());
            // The copies share inputs, outputs and conditions with the original by reference; the
            // sixth and seventh arguments start as fresh empty lists.
            pages.add(new RecipeModel(recipe.id(), recipe.structureId(), recipe.ticks(),
                    recipe.inputs(), recipe.outputs(), new ArrayList<>(), new ArrayList<>(),
                    recipe.conditions(), recipe.parallelProcessing(), recipe.requestOnly(), config));
        }
        return pages;
    }
}
