package io.sylalio.mods.mm.recipe;

import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntry;

import java.util.List;

/** A recipe's outputs, in the order they are checked and made. */
public record RecipeOutputs(List<IRecipeOutputEntry> outputs) {
}
