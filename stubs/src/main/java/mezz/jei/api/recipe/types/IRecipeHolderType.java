// Stand-in for JEI's mezz.jei.api.recipe.types.IRecipeHolderType: only what this project calls.
package mezz.jei.api.recipe.types;

public interface IRecipeHolderType<R extends net.minecraft.world.item.crafting.Recipe<?>>
        extends IRecipeType<net.minecraft.world.item.crafting.RecipeHolder<R>> {
    static <R extends net.minecraft.world.item.crafting.Recipe<?>> IRecipeHolderType<R> create(net.minecraft.resources.Identifier uid) {
        return () -> uid;
    }
}
