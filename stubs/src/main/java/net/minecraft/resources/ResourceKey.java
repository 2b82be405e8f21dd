// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: only what this project calls.
package net.minecraft.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

/** Keys are interned, so two keys naming the same entry are the same object (callers compare with ==). */
public final class ResourceKey<T> {
    public static <T> net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, ResourceKey<T>> streamCodec(
            ResourceKey<? extends Registry<T>> registry) {
        return Identifier.STREAM_CODEC.map(id -> create(registry, id), ResourceKey::identifier);
    }
    public static <T> com.mojang.serialization.Codec<ResourceKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.CODEC.xmap(id -> create(registry, id), ResourceKey::identifier);
    }
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_KEYS = new ArrayList<>();
    public static final Identifier ROOT_REGISTRY_NAME = Identifier.withDefaultNamespace("root");

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier identifier) {
        return create(registry.identifier, identifier);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier identifier) {
        ResourceKey<Registry<T>> key = create(ROOT_REGISTRY_NAME, identifier);
        // Recording registry keys happens only in this stub; Minecraft's createRegistryKey just
        // interns the key and keeps no list of them.
        synchronized (REGISTRY_KEYS) {
            if (!REGISTRY_KEYS.contains(key)) {
                REGISTRY_KEYS.add(key);
            }
        }
        return key;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> create(Identifier registryName, Identifier identifier) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + "/" + identifier, k -> new ResourceKey<>(registryName, identifier));
    }

    /** Every registry key made so far, in the order they were made. */
    public static List<ResourceKey<? extends Registry<?>>> registryKeys() {
        synchronized (REGISTRY_KEYS) {
            return List.copyOf(REGISTRY_KEYS);
        }
    }

    public Identifier identifier() {
        return identifier;
    }

    public Identifier location() {
        return identifier;
    }

    public Identifier registry() {
        return registryName;
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registry) {
        return registryName.equals(registry.identifier());
    }

    @SuppressWarnings("unchecked")
    public <E> java.util.Optional<ResourceKey<E>> cast(ResourceKey<? extends Registry<E>> registry) {
        return isFor(registry) ? java.util.Optional.of((ResourceKey<E>) this) : java.util.Optional.empty();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}
