// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

public class ShapedRecipe implements CraftingRecipe {
    /** As data: the pattern's "key" and "pattern", and the "result". */
    public static final com.mojang.serialization.MapCodec<ShapedRecipe> MAP_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(
            ShapedRecipePattern.MAP_CODEC.forGetter(r -> r.pattern),
            net.minecraft.world.item.ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> net.minecraft.world.item.ItemStackTemplate.fromNonEmptyStack(r.result))
    ).apply(i, (pattern, result) -> new ShapedRecipe(pattern, result.create())));
    /**
     * Only the result survives: the pattern's stream codec here decodes an empty 0 by 0 pattern,
     * and no group, category or notification flag is sent, as the game sends them.
     */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = net.minecraft.network.codec.StreamCodec.composite(
            ShapedRecipePattern.STREAM_CODEC, r -> r.pattern,
            net.minecraft.world.item.ItemStack.OPTIONAL_STREAM_CODEC, r -> r.result,
            ShapedRecipe::new);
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
