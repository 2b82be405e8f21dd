// Stand-in for JEI's mezz.jei.api.IModPlugin: only what this project calls.
package mezz.jei.api;

public interface IModPlugin {
    net.minecraft.resources.Identifier getPluginUid();
    default void registerCategories(mezz.jei.api.registration.IRecipeCategoryRegistration registration) { }
    default void registerRecipeCatalysts(mezz.jei.api.registration.IRecipeCatalystRegistration registration) { }
    default void registerRecipes(mezz.jei.api.registration.IRecipeRegistration registration) { }
}
