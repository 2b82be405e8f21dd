// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeMap: only what this project calls.
package net.minecraft.world.item.crafting;

/** The loaded recipes, looked up by type. */
public class RecipeMap {
    private final java.util.Collection<RecipeHolder<?>> recipes;

    public RecipeMap(java.util.Collection<RecipeHolder<?>> recipes) { this.recipes = recipes; }

    /** Every recipe whose type is {@code type}. */
    @SuppressWarnings("unchecked")
    public <T> java.util.Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        java.util.List<RecipeHolder<T>> out = new java.util.ArrayList<>();
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value() instanceof Recipe<?> recipe && recipe.getType() == type) out.add((RecipeHolder<T>) holder);
        }
        return out;
    }
}
