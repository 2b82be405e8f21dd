// Stand-in for JEI's mezz.jei.api.recipe.category.IRecipeCategory: only what this project calls.
package mezz.jei.api.recipe.category;

public interface IRecipeCategory<T> {
}
