// Stand-in for JEI's mezz.jei.api.registration.IRecipeRegistration: only what this project calls.
package mezz.jei.api.registration;

public interface IRecipeRegistration {
    <T> void addRecipes(mezz.jei.api.recipe.types.IRecipeType<T> recipeType, java.util.List<T> recipes);
    void addIngredientInfo(net.minecraft.world.level.ItemLike item, net.minecraft.network.chat.Component... descriptionComponents);
}
