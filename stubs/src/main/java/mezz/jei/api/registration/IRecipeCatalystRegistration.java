// Stand-in for JEI's mezz.jei.api.registration.IRecipeCatalystRegistration: only what this project calls.
package mezz.jei.api.registration;

public interface IRecipeCatalystRegistration {
    void addCraftingStation(mezz.jei.api.recipe.types.IRecipeType<?> recipeType, net.minecraft.world.level.ItemLike... ingredients);
    void addRecipeCatalyst(net.minecraft.world.level.ItemLike ingredient, mezz.jei.api.recipe.RecipeType<?>... recipeTypes);
}
