// Stand-in for Minecraft's net.minecraft.core.registries.codec.RegistryCodecs: only what this project calls.
package net.minecraft.core.registries.codec;

public class RegistryCodecs {
    /** A set of entries of one registry, written as a list of their ids. */
    public static <E> com.mojang.serialization.Codec<net.minecraft.core.HolderSet<E>> holderSet(
            net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<E>> registryKey) {
        return net.minecraft.resources.Identifier.CODEC.listOf().xmap(ids -> {
            net.minecraft.core.Registry<E> registry = net.minecraft.core.registries.BuiltInRegistries.lookup(registryKey);
            java.util.List<net.minecraft.core.Holder<E>> out = new java.util.ArrayList<>();
            for (net.minecraft.resources.Identifier id : ids) {
                E value = registry.getValue(id);
                // Ids with no entry are dropped here; Minecraft's codec fails on an unknown id.
                if (value != null) out.add(registry.wrapAsHolder(value));
            }
            return net.minecraft.core.HolderSet.direct(out);
        }, set -> set.stream().flatMap(h -> h.unwrapKey().stream()).map(net.minecraft.resources.ResourceKey::identifier).toList());
    }
}
