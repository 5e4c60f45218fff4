// Stand-in for JEI's IRecipeLayoutBuilder: where a recipe category places a recipe's slots.
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);

    /** Slots that cycle through their ingredients together, so a focus on one picks the others' matching ones. */
    void createFocusLink(IIngredientAcceptor<?>... slots);
}
