// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType: only what this project calls.
package net.minecraft.world.item.crafting;

public class RecipeType<T> {
    public static final RecipeType<CraftingRecipe> CRAFTING = simple(net.minecraft.resources.Identifier.withDefaultNamespace("crafting"));
    public static final RecipeType<Recipe<SingleRecipeInput>> SMELTING = simple(net.minecraft.resources.Identifier.withDefaultNamespace("smelting"));

    private final net.minecraft.resources.Identifier id;

    private RecipeType(net.minecraft.resources.Identifier id) { this.id = id; }

    /** A recipe type known by its id only. */
    public static <T> RecipeType<T> simple(net.minecraft.resources.Identifier id) { return new RecipeType<>(id); }

    @Override public String toString() { return id.toString(); }
}
