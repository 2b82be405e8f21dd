// Stand-in for Minecraft's net.minecraft.tags.TagKey: only what this project calls.
package net.minecraft.tags;

public record TagKey<T>(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry, net.minecraft.resources.Identifier location) {
    public static <T> com.mojang.serialization.Codec<TagKey<T>> codec(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry) {
        return net.minecraft.resources.Identifier.CODEC.xmap(id -> create(registry, id), TagKey::location);
    }

    public static <T> net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, TagKey<T>> streamCodec(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry) {
        return net.minecraft.resources.Identifier.STREAM_CODEC.map(id -> create(registry, id), TagKey::location);
    }
    /**
     * Builds a new key each call; the game interns keys, so equal keys share one object.
     */
    public static <T> TagKey<T> create(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry, net.minecraft.resources.Identifier location) {
        return new TagKey<>(registry, location);
    }
}
