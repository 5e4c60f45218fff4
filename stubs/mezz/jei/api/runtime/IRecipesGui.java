// Stand-in for JEI's IRecipesGui: JEI's recipes view.
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IFocus;

public interface IRecipesGui {
    /** Opens the view on the recipes the focus has, if there are any. */
    <V> void show(IFocus<V> focus);
}
