// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeBookCategories: only what this project calls.
package net.minecraft.world.item.crafting;

public class RecipeBookCategories {
    public static final RecipeBookCategory CRAFTING_MISC = new RecipeBookCategory();
}
