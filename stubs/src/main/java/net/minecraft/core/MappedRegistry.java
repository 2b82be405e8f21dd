// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: a plain map-backed registry.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** The entry an unknown id gives, as the game's defaulted registries have one (blocks and items: air); none by default. */
    private Identifier defaultKey;

    public MappedRegistry<T> withDefault(Identifier defaultKey) {
        this.defaultKey = defaultKey;
        return this;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Registers {@code value} under {@code entryKey}; a name can be registered once. */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> holder = byId.get(entryKey.identifier());
        if (holder != null && holder.isBound()) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        }
        if (holder == null) {
            holder = new Holder.Reference<>(entryKey, value);
            byId.put(entryKey.identifier(), holder);
        } else {
            holder.bindValue(value);
        }
        // The game's registry throws when a value is registered a second time or after it is
        // frozen; this stub checks neither, so a repeated value's getKey gives its last name while
        // getId gives its first index.
        byValue.put(value, holder);
        byIndex.add(value);
        return holder;
    }

    @Override
    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        if ((holder == null || !holder.isBound()) && defaultKey != null) {
            holder = byId.get(defaultKey);
        }
        return holder != null && holder.isBound() ? holder.value() : null;
    }

    /** Only what is registered under {@code id}, never the default. */
    @Override
    public Optional<T> getOptional(Identifier id) {
        return get(id).map(Holder.Reference::value);
    }

    @Override
    public T getValue(ResourceKey<T> entryKey) {
        return entryKey == null ? null : getValue(entryKey.identifier());
    }

    @Override
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder != null && holder.isBound() ? Optional.of(holder) : Optional.empty();
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return get(entryKey.identifier());
    }

    @Override
    public synchronized boolean containsKey(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder != null && holder.isBound();
    }

    @Override
    public synchronized Set<Identifier> keySet() {
        Set<Identifier> keys = new java.util.LinkedHashSet<>();
        byId.forEach((id, holder) -> {
            if (holder.isBound()) {
                keys.add(id);
            }
        });
        return keys;
    }

    @Override
    public synchronized Stream<T> stream() {
        return List.copyOf(byIndex).stream();
    }

    @Override
    public synchronized int getId(T value) {
        // This is a linear scan by equals, where the game keeps an identity map from value to id;
        // both give -1 for a value never registered.
        return byIndex.indexOf(value);
    }

    @Override
    public synchronized T byId(int id) {
        return id >= 0 && id < byIndex.size() ? byIndex.get(id) : null;
    }

    @Override
    public synchronized int size() {
        return byIndex.size();
    }

    @Override
    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> listElements() {
        return byId.values().stream().filter(Holder.Reference::isBound).toList().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
