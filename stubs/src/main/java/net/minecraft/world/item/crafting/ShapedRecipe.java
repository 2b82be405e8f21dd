// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

public class ShapedRecipe implements CraftingRecipe {
    private final ShapedRecipePattern pattern;
    private final net.minecraft.world.item.ItemStack result;

    public ShapedRecipe(ShapedRecipePattern pattern, net.minecraft.world.item.ItemStack result) {
        this.pattern = pattern;
        this.result = result;
    }

    public int getWidth() { return pattern.width(); }
    public int getHeight() { return pattern.height(); }
    public java.util.List<java.util.Optional<Ingredient>> getIngredients() { return pattern.ingredients(); }
    @Override public boolean matches(CraftingInput input, net.minecraft.world.level.Level level) { return pattern.matches(input); }
    @Override public net.minecraft.world.item.ItemStack assemble(CraftingInput input) { return result.copy(); }
    @Override public PlacementInfo placementInfo() { return PlacementInfo.createFromOptionals(pattern.ingredients()); }
}
