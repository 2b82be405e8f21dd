// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipePattern: only what this project calls.
package net.minecraft.world.item.crafting;

public final class ShapedRecipePattern {
    private static int maxWidth = 3;
    private static int maxHeight = 3;
    /** A pattern as data: "pattern" rows of one-letter keys (a space is an empty cell) and the ingredient each letter stands for in "key". */
    public static final com.mojang.serialization.MapCodec<ShapedRecipePattern> MAP_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(
            com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(ShapedRecipePattern::key),
            com.mojang.serialization.Codec.STRING.listOf().fieldOf("pattern").forGetter(ShapedRecipePattern::rows)
    ).apply(i, ShapedRecipePattern::fromRows));
    /**
     * Writes nothing and decodes a 0 by 0 pattern, where the game sends width, height and
     * ingredients.
     */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ShapedRecipePattern> STREAM_CODEC = net.minecraft.network.codec.StreamCodec.unit(new ShapedRecipePattern(0, 0, java.util.List.of()));
    private final int width;
    private final int height;
    private final java.util.List<java.util.Optional<Ingredient>> ingredients;

    /** A {@code width} by {@code height} pattern, row by row; an empty cell is an empty optional. */
    public ShapedRecipePattern(int width, int height, java.util.List<java.util.Optional<Ingredient>> ingredients) {
        this.width = width;
        this.height = height;
        this.ingredients = java.util.List.copyOf(ingredients);
    }

    /** The largest grid a shaped pattern may span. */
    public static void setCraftingSize(int width, int height) {
        maxWidth = Math.max(maxWidth, width);
        maxHeight = Math.max(maxHeight, height);
    }

    private static ShapedRecipePattern fromRows(java.util.Map<String, Ingredient> key, java.util.List<String> rows) {
        java.util.List<java.util.Optional<Ingredient>> cells = new java.util.ArrayList<>();
        // A letter missing from the key becomes an empty cell, and unused keys, uneven rows and
        // the size limit go unchecked, where the game rejects each of these.
        for (String row : rows) for (char c : row.toCharArray()) cells.add(java.util.Optional.ofNullable(key.get(String.valueOf(c))));
        return new ShapedRecipePattern(rows.isEmpty() ? 0 : rows.getFirst().length(), rows.size(), cells);
    }

    /**
     * Encoding makes up one letter per filled cell from A on, so the same ingredient gets several
     * letters, where the game writes back the key and rows it read.
     */
    private java.util.Map<String, Ingredient> key() {
        java.util.Map<String, Ingredient> key = new java.util.HashMap<>();
        for (int i = 0; i < ingredients.size(); i++) if (ingredients.get(i).isPresent()) key.put(String.valueOf((char) ('A' + i)), ingredients.get(i).get());
        return key;
    }

    private java.util.List<String> rows() {
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int y = 0; y < height; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < width; x++) row.append(ingredients.get(x + y * width).isPresent() ? (char) ('A' + x + y * width) : ' ');
            rows.add(row.toString());
        }
        return rows;
    }

    public int width() { return width; }
    public int height() { return height; }
    public java.util.List<java.util.Optional<Ingredient>> ingredients() { return ingredients; }

    /** Whether the input's grid, placed at any offset (or mirrored), holds exactly this pattern. */
    public boolean matches(CraftingInput input) {
        if (input.width() < width || input.height() < height) return false;
        for (int ox = 0; ox <= input.width() - width; ox++) {
            for (int oy = 0; oy <= input.height() - height; oy++) {
                if (matchesAt(input, ox, oy, false) || matchesAt(input, ox, oy, true)) return true;
            }
        }
        return false;
    }

    private boolean matchesAt(CraftingInput input, int ox, int oy, boolean mirrored) {
        for (int x = 0; x < input.width(); x++) {
            for (int y = 0; y < input.height(); y++) {
                int px = x - ox;
                int py = y - oy;
                java.util.Optional<Ingredient> want = java.util.Optional.empty();
                if (px >= 0 && py >= 0 && px < width && py < height) want = ingredients.get((mirrored ? width - 1 - px : px) + py * width);
                net.minecraft.world.item.ItemStack have = input.getItem(x, y);
                if (want.isPresent() ? !want.get().test(have) : !have.isEmpty()) return false;
            }
        }
        return true;
    }
}
