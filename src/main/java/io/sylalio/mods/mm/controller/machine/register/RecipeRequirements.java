package io.sylalio.mods.mm.controller.machine.register;

import io.sylalio.mods.mm.recipe.RecipeModel;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** What a recipe's consumed inputs need present in a machine before it is worth checking: items, fluids and energy. */
record RecipeRequirements(Set<ResourceLocation> itemIds, Set<ResourceLocation> fluidIds, boolean energy) {

    static RecipeRequirements of(RecipeModel recipe) {
        RecipeMetadata metadata = RecipeMetadataCompute.computeRecipeMetadata(recipe);
        return new RecipeRequirements(metadata.itemIds(), metadata.fluidIds(), metadata.energy());
    }
}
