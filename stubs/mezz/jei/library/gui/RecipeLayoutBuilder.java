// Stand-in for JEI's RecipeLayoutBuilder: keeps the slots a category lays one recipe out into, and which of
// them it linked, so the recipes view can look the recipe up, draw it and show its slots' tooltips.
package mezz.jei.library.gui;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;

public final class RecipeLayoutBuilder implements IRecipeLayoutBuilder, IRecipeSlotsView {
    public final List<RecipeSlotBuilder> slots = new ArrayList<>();
    public final List<List<RecipeSlotBuilder>> focusLinks = new ArrayList<>();

    @Override
    public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
        RecipeSlotBuilder slot = new RecipeSlotBuilder(role, x, y);
        slots.add(slot);
        return slot;
    }

    @Override
    public void createFocusLink(IIngredientAcceptor<?>... linked) {
        List<RecipeSlotBuilder> link = new ArrayList<>();
        for (IIngredientAcceptor<?> slot : linked) link.add((RecipeSlotBuilder) slot);
        focusLinks.add(link);
    }

    /** The slots of a role, in the order they were added. */
    public List<RecipeSlotBuilder> slots(RecipeIngredientRole role) {
        return slots.stream().filter(s -> s.role == role).toList();
    }

    /** The slots that cycle together with this one: its focus link, or itself alone. */
    public List<RecipeSlotBuilder> linkOf(RecipeSlotBuilder slot) {
        return focusLinks.stream().filter(l -> l.contains(slot)).findFirst().orElse(List.of(slot));
    }
}
