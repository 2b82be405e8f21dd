// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    /** What stays in the grid after a craft: nothing, in the stand-in. */
    default java.util.List<net.minecraft.world.item.ItemStack> getRemainingItems(CraftingInput input) {
        java.util.List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
        for (int i = 0; i < input.size(); i++) out.add(net.minecraft.world.item.ItemStack.EMPTY);
        return out;
    }

    @Override default RecipeType<? extends Recipe<CraftingInput>> getType() { return RecipeType.CRAFTING; }
}
