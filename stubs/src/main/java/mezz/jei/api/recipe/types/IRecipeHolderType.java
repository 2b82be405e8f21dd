// Stand-in for JEI's mezz.jei.api.recipe.types.IRecipeHolderType: only what this project calls.
package mezz.jei.api.recipe.types;

public class IRecipeHolderType<T> {
}
