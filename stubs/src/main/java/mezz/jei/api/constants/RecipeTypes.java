// Stand-in for JEI's mezz.jei.api.constants.RecipeTypes: only what this project calls.
package mezz.jei.api.constants;

public class RecipeTypes {
    public static final mezz.jei.api.recipe.RecipeType<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.Recipe<?>>> SMELTING =
            mezz.jei.api.recipe.RecipeType.createRecipeHolderType(net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", "smelting"));
}
