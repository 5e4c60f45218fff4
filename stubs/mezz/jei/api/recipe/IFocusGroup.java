// Stand-in for JEI's IFocusGroup: what the player looked up recipes for.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
