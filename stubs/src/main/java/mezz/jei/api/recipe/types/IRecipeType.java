// Stand-in for JEI's mezz.jei.api.recipe.types.IRecipeType: only what this project calls.
package mezz.jei.api.recipe.types;

public interface IRecipeType<T> {
    net.minecraft.resources.Identifier getUid();
}
