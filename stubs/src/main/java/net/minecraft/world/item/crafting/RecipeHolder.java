// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeHolder: only what this project calls.
package net.minecraft.world.item.crafting;

/** A recipe with the key it was loaded under. */
public record RecipeHolder<T>(net.minecraft.resources.ResourceKey<Recipe<?>> id, T value) {
}
