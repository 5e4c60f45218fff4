// Stand-in for JEI's IIngredientManager: the ingredient types JEI knows and their renderers.
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;

public interface IIngredientManager {
    <V> IIngredientRenderer<V> getIngredientRenderer(IIngredientType<V> ingredientType);
}
