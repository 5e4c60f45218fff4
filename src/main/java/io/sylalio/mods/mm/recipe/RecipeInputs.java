package io.sylalio.mods.mm.recipe;

import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;

import java.util.List;

/** A recipe's inputs, in the order they are checked and taken. */
public record RecipeInputs(List<IRecipeIngredientEntry> inputs) {
}
