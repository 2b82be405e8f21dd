// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: only what this project calls.
package net.minecraft.world.item.crafting;

public class RecipeManager {
    private final java.util.Map<net.minecraft.resources.ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new java.util.HashMap<>();

    /** The recipe of that key; recipes come from data, which the stand-in loads none of. */
    public java.util.Optional<RecipeHolder<?>> byKey(net.minecraft.resources.ResourceKey<Recipe<?>> key) {
        return java.util.Optional.ofNullable(recipes.get(key));
    }
}
