// Stand-in for Minecraft's net.minecraft.tags.TagKey: only what this project calls.
package net.minecraft.tags;

public record TagKey<T>(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry, net.minecraft.resources.Identifier location) {
    public static <T> TagKey<T> create(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry, net.minecraft.resources.Identifier location) {
        return new TagKey<>(registry, location);
    }
}
