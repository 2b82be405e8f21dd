// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: only what this project calls.
package net.minecraft.world.item.crafting;

public class RecipeManager {
    /** Adds a recipe under its key, as loading it from a data pack would. */
    public void add(RecipeHolder<?> holder) { recipes.put(holder.id(), holder); }
    /** The loaded recipes by type. */
    public RecipeMap recipeMap() { return new RecipeMap(recipes.values()); }

    /** The first recipe of {@code type} that matches {@code input}. */
    public <I extends RecipeInput, T extends Recipe<I>> java.util.Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, net.minecraft.world.level.Level level) {
        for (RecipeHolder<T> holder : recipeMap().byType(type)) {
            if (holder.value().matches(input, level)) return java.util.Optional.of(holder);
        }
        return java.util.Optional.empty();
    }
    private final java.util.Map<net.minecraft.resources.ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new java.util.HashMap<>();

    /** The recipe of that key, as loaded from the parts' data or added. */
    public java.util.Optional<RecipeHolder<?>> byKey(net.minecraft.resources.ResourceKey<Recipe<?>> key) {
        return java.util.Optional.ofNullable(recipes.get(key));
    }
}
