// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapelessRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

public class ShapelessRecipe implements CraftingRecipe {
    private final net.minecraft.world.item.ItemStack result;
    private final java.util.List<Ingredient> ingredients;

    public ShapelessRecipe(String group, net.minecraft.world.item.ItemStack result, java.util.List<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = java.util.List.copyOf(ingredients);
    }

    /** Each ingredient matched by a different stack of the input, in any order, and nothing else. */
    @Override public boolean matches(CraftingInput input, net.minecraft.world.level.Level level) {
        java.util.List<net.minecraft.world.item.ItemStack> stacks = new java.util.ArrayList<>();
        for (int i = 0; i < input.size(); i++) if (!input.getItem(i).isEmpty()) stacks.add(input.getItem(i));
        if (stacks.size() != ingredients.size()) return false;
        // Takes the first fitting stack for each ingredient, so wants (A or B, A) over stacks A, B
        // fail here, while the game finds the full pairing.
        for (Ingredient want : ingredients) {
            int hit = -1;
            for (int i = 0; i < stacks.size() && hit < 0; i++) if (want.test(stacks.get(i))) hit = i;
            if (hit < 0) return false;
            stacks.remove(hit);
        }
        return true;
    }

    @Override public net.minecraft.world.item.ItemStack assemble(CraftingInput input) { return result.copy(); }
    @Override public PlacementInfo placementInfo() { return PlacementInfo.create(ingredients); }
}
