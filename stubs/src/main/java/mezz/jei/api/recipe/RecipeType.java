// Stand-in for JEI's mezz.jei.api.recipe.RecipeType: only what this project calls.
package mezz.jei.api.recipe;

public class RecipeType<T> implements mezz.jei.api.recipe.types.IRecipeType<T> {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <R> RecipeType<net.minecraft.world.item.crafting.RecipeHolder<R>> createRecipeHolderType(net.minecraft.resources.Identifier uid) {
        return new RecipeType<>(uid, (Class) net.minecraft.world.item.crafting.RecipeHolder.class);
    }

    private final net.minecraft.resources.Identifier uid;
    private final Class<? extends T> recipeClass;

    public RecipeType(net.minecraft.resources.Identifier uid, Class<? extends T> recipeClass) {
        this.uid = uid;
        this.recipeClass = recipeClass;
    }

    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(net.minecraft.resources.Identifier.fromNamespaceAndPath(namespace, path), recipeClass);
    }

    public net.minecraft.resources.Identifier getUid() {
        return uid;
    }
}
