// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingInput: only what this project calls.
package net.minecraft.world.item.crafting;

public final class CraftingInput implements RecipeInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, java.util.List.of());
    private final int width;
    private final int height;
    private final java.util.List<net.minecraft.world.item.ItemStack> items;

    private CraftingInput(int width, int height, java.util.List<net.minecraft.world.item.ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = java.util.List.copyOf(items);
    }

    /** A {@code width} by {@code height} grid, row by row. */
    public static CraftingInput of(int width, int height, java.util.List<net.minecraft.world.item.ItemStack> items) {
        // The grid is kept as given, where the game's of trims empty rows and columns around the
        // items and gives EMPTY when all are empty.
        return width == 0 || height == 0 ? EMPTY : new CraftingInput(width, height, items);
    }

    public int width() { return width; }
    public int height() { return height; }
    public java.util.List<net.minecraft.world.item.ItemStack> items() { return items; }
    @Override public net.minecraft.world.item.ItemStack getItem(int index) { return index < items.size() ? items.get(index) : net.minecraft.world.item.ItemStack.EMPTY; }
    public net.minecraft.world.item.ItemStack getItem(int x, int y) { return getItem(x + y * width); }
    @Override public int size() { return items.size(); }
}
