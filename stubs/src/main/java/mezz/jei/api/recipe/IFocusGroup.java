// Stand-in for JEI's mezz.jei.api.recipe.IFocusGroup: only what this project calls.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
