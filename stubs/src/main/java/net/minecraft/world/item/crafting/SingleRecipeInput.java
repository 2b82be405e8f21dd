// Stand-in for Minecraft's net.minecraft.world.item.crafting.SingleRecipeInput: only what this project calls.
package net.minecraft.world.item.crafting;

/** One stack as a recipe's input. */
public record SingleRecipeInput(net.minecraft.world.item.ItemStack item) implements RecipeInput {
    /**
     * Empty past 0; Minecraft throws.
     */
    @Override public net.minecraft.world.item.ItemStack getItem(int index) { return index == 0 ? item : net.minecraft.world.item.ItemStack.EMPTY; }

    @Override public int size() { return 1; }
}
