package io.sylalio.mods.mm.recipe;

import io.sylalio.mods.mm.recipe.condition.IRecipeCondition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** What must hold for a recipe to run, in order. */
public record RecipeConditions(List<IRecipeCondition> conditions) {

    /** One line per condition, in order, so a condition's index names its line. */
    public List<Component> describe() {
        List<Component> lines = new ArrayList<>();
        for (IRecipeCondition condition : conditions) {
            lines.add(condition.describe());
        }
        return lines;
    }
}
