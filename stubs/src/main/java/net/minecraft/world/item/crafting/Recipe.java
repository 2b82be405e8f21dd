// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: only what this project calls.
package net.minecraft.world.item.crafting;

/** A recipe over one kind of input; the stand-in's defaults match nothing and make nothing. */
public interface Recipe<T> {
    default boolean matches(T input, net.minecraft.world.level.Level level) { return false; }

    default net.minecraft.world.item.ItemStack assemble(T input) { return net.minecraft.world.item.ItemStack.EMPTY; }

    default boolean showNotification() { return true; }

    default String group() { return ""; }

    default RecipeSerializer<? extends Recipe<T>> getSerializer() { return null; }

    default RecipeType<? extends Recipe<T>> getType() { return null; }

    default PlacementInfo placementInfo() { return null; }

    default RecipeBookCategory recipeBookCategory() { return null; }
}
