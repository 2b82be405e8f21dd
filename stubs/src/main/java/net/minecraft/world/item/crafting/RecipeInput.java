// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeInput: only what this project calls.
package net.minecraft.world.item.crafting;

public interface RecipeInput {
    net.minecraft.world.item.ItemStack getItem(int index);

    int size();
}
