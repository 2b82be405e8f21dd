// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmeltingRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

/** A furnace recipe: one item the ingredient accepts smelts into the result. */
public class SmeltingRecipe implements Recipe<SingleRecipeInput> {
    /** As data: its "ingredient" and its "result" (the cooking time and experience are not read). */
    public static final com.mojang.serialization.MapCodec<SmeltingRecipe> MAP_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC.fieldOf("ingredient").forGetter(r -> r.ingredient),
            net.minecraft.world.item.ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result)
    ).apply(i, SmeltingRecipe::new));
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, SmeltingRecipe> STREAM_CODEC = net.minecraft.network.codec.StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, r -> r.ingredient,
            net.minecraft.world.item.ItemStackTemplate.STREAM_CODEC, r -> r.result,
            SmeltingRecipe::new);
    private final Ingredient ingredient;
    private final net.minecraft.world.item.ItemStackTemplate result;

    public SmeltingRecipe(Ingredient ingredient, net.minecraft.world.item.ItemStackTemplate result) {
        this.ingredient = ingredient;
        this.result = result;
    }

    @Override public boolean matches(SingleRecipeInput input, net.minecraft.world.level.Level level) { return ingredient.test(input.item()); }
    @Override public net.minecraft.world.item.ItemStack assemble(SingleRecipeInput input) { return result.create(); }
    @Override public RecipeType<? extends Recipe<SingleRecipeInput>> getType() { return RecipeType.SMELTING; }
}
