// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer: only what this project calls.
package net.minecraft.world.item.crafting;

public class RecipeSerializer<T> {
}
