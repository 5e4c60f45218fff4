// Stand-in for JEI's IRecipeSlotView: a laid-out slot of a shown recipe (a type only here).
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotView {
}
