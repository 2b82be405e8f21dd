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
}
