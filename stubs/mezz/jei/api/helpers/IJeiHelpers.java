// Stand-in for JEI's IJeiHelpers: JEI's helpers for plugins.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.runtime.IIngredientManager;

public interface IJeiHelpers {
    IIngredientManager getIngredientManager();

    IFocusFactory getFocusFactory();
}
