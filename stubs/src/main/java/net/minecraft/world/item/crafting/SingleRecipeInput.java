// Stand-in for Minecraft's net.minecraft.world.item.crafting.SingleRecipeInput: only what this project calls.
package net.minecraft.world.item.crafting;

public interface SingleRecipeInput {
}
