// Stand-in for JEI's IRecipeSlotBuilder: one slot of a recipe layout and the ingredients it cycles through.
package mezz.jei.api.gui.builder;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks);

    <T> IRecipeSlotBuilder addIngredient(IIngredientType<T> type, T ingredient);
}
