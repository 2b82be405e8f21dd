// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapelessRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

public class ShapelessRecipe {
}
