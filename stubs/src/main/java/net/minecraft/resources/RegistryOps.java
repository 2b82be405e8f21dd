// Stand-in for Minecraft's net.minecraft.resources.RegistryOps: only what this project calls.
package net.minecraft.resources;

public class RegistryOps {
    /**
     * A record field that reads and writes nothing and decodes to a getter over the registry named by
     * {@code registry}.
     */
    public static <E, O> com.mojang.serialization.codecs.RecordCodecBuilder<O, net.minecraft.core.HolderGetter<E>> retrieveGetter(
            ResourceKey<? extends net.minecraft.core.Registry<? extends E>> registry) {
        @SuppressWarnings("unchecked")
        ResourceKey<net.minecraft.core.Registry<E>> key = (ResourceKey<net.minecraft.core.Registry<E>>) (Object) registry;
        // Always reads BuiltInRegistries, whatever the ops; vanilla takes the getter from the
        // RegistryOps in use and fails on other ops.
        net.minecraft.core.HolderGetter<E> getter = entry -> net.minecraft.core.registries.BuiltInRegistries.lookup(key).get(entry);
        return com.mojang.serialization.codecs.RecordCodecBuilder.point(getter);
    }
    /**
     * A record field that reads and writes nothing and decodes to the registry entry named by {@code key},
     * looked up when decoding (so entries registered after the codec was built are found).
     */
    public static <E, O> com.mojang.serialization.codecs.RecordCodecBuilder<O, net.minecraft.core.Holder.Reference<E>> retrieveElement(
            ResourceKey<E> key) {
        return com.mojang.serialization.codecs.RecordCodecBuilder.of(o -> null, new com.mojang.serialization.MapCodec<>() {
            @Override
            public <T> com.mojang.serialization.DataResult<net.minecraft.core.Holder.Reference<E>> decode(
                    com.mojang.serialization.DynamicOps<T> ops, com.mojang.serialization.MapLike<T> input) {
                ResourceKey<net.minecraft.core.Registry<E>> registry = ResourceKey.createRegistryKey(key.registry());
                // Looks the entry up in BuiltInRegistries for any ops; vanilla reads it from the
                // RegistryOps context.
                return net.minecraft.core.registries.BuiltInRegistries.lookup(registry).get(key)
                        .map(com.mojang.serialization.DataResult::success)
                        .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Can't find element " + key));
            }

            @Override
            public <T> com.mojang.serialization.RecordBuilder<T> encode(net.minecraft.core.Holder.Reference<E> input,
                    com.mojang.serialization.DynamicOps<T> ops, com.mojang.serialization.RecordBuilder<T> prefix) {
                return prefix;
            }
        });
    }
}
