// Stand-in for JEI's mezz.jei.api.IModPlugin: only what this project calls.
package mezz.jei.api;

public interface IModPlugin {
    default void registerGuiHandlers(mezz.jei.api.registration.IGuiHandlerRegistration registration) { }
    default void onRuntimeAvailable(mezz.jei.api.runtime.IJeiRuntime jeiRuntime) { }
    default void onRuntimeUnavailable() { }
    net.minecraft.resources.Identifier getPluginUid();
    default void registerCategories(mezz.jei.api.registration.IRecipeCategoryRegistration registration) { }
    default void registerRecipeCatalysts(mezz.jei.api.registration.IRecipeCatalystRegistration registration) { }
    default void registerRecipes(mezz.jei.api.registration.IRecipeRegistration registration) { }
}
