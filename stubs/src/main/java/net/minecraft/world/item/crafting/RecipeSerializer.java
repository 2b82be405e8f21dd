// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer: only what this project calls.
package net.minecraft.world.item.crafting;

public class RecipeSerializer<T> {
    private final com.mojang.serialization.MapCodec<T> codec;
    private final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec;

    public RecipeSerializer(com.mojang.serialization.MapCodec<T> codec, net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public com.mojang.serialization.MapCodec<T> codec() { return codec; }

    /** The game's shaped crafting and smelting serializers, under minecraft:crafting_shaped and minecraft:smelting. */
    public static final RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", new RecipeSerializer<>(ShapedRecipe.MAP_CODEC, ShapedRecipe.STREAM_CODEC));
    public static final RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE = register("smelting", new RecipeSerializer<>(SmeltingRecipe.MAP_CODEC, SmeltingRecipe.STREAM_CODEC));

    private static <S> RecipeSerializer<S> register(String name, RecipeSerializer<S> serializer) {
        net.minecraft.core.registries.BuiltInRegistries.lookup(net.minecraft.core.registries.Registries.RECIPE_SERIALIZER)
                .register(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.RECIPE_SERIALIZER, net.minecraft.resources.Identifier.withDefaultNamespace(name)), serializer);
        return serializer;
    }
}
