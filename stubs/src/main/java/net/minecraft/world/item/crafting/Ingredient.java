// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: only what this project calls.
package net.minecraft.world.item.crafting;

public final class Ingredient implements java.util.function.Predicate<net.minecraft.world.item.ItemStack> {
    private final java.util.List<net.minecraft.world.item.Item> items;

    private Ingredient(java.util.List<net.minecraft.world.item.Item> items) { this.items = items; }

    /** Any one of {@code items}. */
    public static Ingredient of(net.minecraft.world.level.ItemLike... items) {
        java.util.List<net.minecraft.world.item.Item> list = new java.util.ArrayList<>();
        for (net.minecraft.world.level.ItemLike i : items) list.add(i.asItem());
        return new Ingredient(java.util.List.copyOf(list));
    }

    public java.util.List<net.minecraft.world.item.Item> items() { return items; }

    @Override public boolean test(net.minecraft.world.item.ItemStack stack) { return stack != null && !stack.isEmpty() && items.contains(stack.getItem()); }
}
