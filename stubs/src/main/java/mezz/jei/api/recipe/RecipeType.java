// Stand-in for JEI's mezz.jei.api.recipe.RecipeType: only what this project calls.
package mezz.jei.api.recipe;

public class RecipeType<T> {
}
