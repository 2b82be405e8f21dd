// Stand-in for JEI's mezz.jei.api.registration.IRecipeCategoryRegistration: only what this project calls.
package mezz.jei.api.registration;

public interface IRecipeCategoryRegistration {
    mezz.jei.api.helpers.IJeiHelpers getJeiHelpers();
    void addRecipeCategories(mezz.jei.api.recipe.category.IRecipeCategory<?>... recipeCategories);
}
