// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeHolder: only what this project calls.
package net.minecraft.world.item.crafting;

public interface RecipeHolder<T> {
}
