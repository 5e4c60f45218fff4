// Stand-in for JEI's IRecipeSlotsView: the laid-out slots of a shown recipe (a type only here).
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
