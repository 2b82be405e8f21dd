// Stand-in for Minecraft's net.minecraft.world.item.crafting.PlacementInfo: only what this project calls.
package net.minecraft.world.item.crafting;

public final class PlacementInfo {
    private final java.util.List<Ingredient> ingredients;
    private final boolean impossible;

    private PlacementInfo(java.util.List<Ingredient> ingredients, boolean impossible) {
        this.ingredients = ingredients;
        this.impossible = impossible;
    }

    public static PlacementInfo create(java.util.List<Ingredient> ingredients) { return new PlacementInfo(java.util.List.copyOf(ingredients), false); }

    public static PlacementInfo create(Ingredient ingredient) { return create(java.util.List.of(ingredient)); }

    /** The present ingredients of a grid; empty cells are left out. */
    public static PlacementInfo createFromOptionals(java.util.List<java.util.Optional<Ingredient>> grid) {
        java.util.List<Ingredient> out = new java.util.ArrayList<>();
        for (java.util.Optional<Ingredient> cell : grid) cell.ifPresent(out::add);
        return create(out);
    }

    public java.util.List<Ingredient> ingredients() { return ingredients; }
    /**
     * Always false here, even with no ingredients, which the game reports as impossible to place.
     */
    public boolean isImpossibleToPlace() { return impossible; }
}
