// Stand-in for JEI's IRecipeLayoutBuilder: where a recipe category places a recipe's slots.
package mezz.jei.api.gui.builder;

public interface IRecipeLayoutBuilder {
}
