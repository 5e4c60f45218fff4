// Stand-in for JEI's IRecipeTransferError: why a recipe can't be moved into a screen, and the button's tooltip.
package mezz.jei.api.recipe.transfer;

import mezz.jei.api.gui.builder.ITooltipBuilder;

public interface IRecipeTransferError {
    default void getTooltip(ITooltipBuilder tooltip) {
    }
}
