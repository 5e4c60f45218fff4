// Stand-in for JEI's IIngredientAcceptor: something ingredients are added to, such as a recipe slot.
package mezz.jei.api.gui.builder;

public interface IIngredientAcceptor<THIS extends IIngredientAcceptor<THIS>> {
}
