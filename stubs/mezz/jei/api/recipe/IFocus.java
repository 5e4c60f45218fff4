// Stand-in for JEI's IFocus: an ingredient in a role the player looks recipes up for (a type only here).
package mezz.jei.api.recipe;

public interface IFocus<V> {
}
