// Stand-in for JEI's IRecipeSlotBuilder: one slot of a recipe layout, the ingredients it cycles through,
// how it draws them and what its tooltip adds.
package mezz.jei.api.gui.builder;

import java.util.List;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotBuilder extends IIngredientAcceptor<IRecipeSlotBuilder> {
    IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks);

    <T> IRecipeSlotBuilder addIngredient(IIngredientType<T> type, T ingredient);

    <T> IRecipeSlotBuilder addIngredients(IIngredientType<T> type, List<T> ingredients);

    IRecipeSlotBuilder setOverlay(IDrawable overlay, int xOffset, int yOffset);

    <T> IRecipeSlotBuilder setCustomRenderer(IIngredientType<T> type, IIngredientRenderer<T> renderer);

    IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback);
}
