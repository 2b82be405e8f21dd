// Stand-in for Minecraft's net.minecraft.core.Holder: only what this project calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    /** The tags this entry is in: none for a plain value; a registry entry's are those bound to it (the launcher binds the tags the parts ship). */
    default java.util.stream.Stream<net.minecraft.tags.TagKey<T>> tags() { return java.util.stream.Stream.empty(); }
    default <R> R getData(net.neoforged.neoforge.registries.datamaps.DataMapType<T, R> type) { return null; }
    default boolean is(net.minecraft.tags.TagKey<T> tag) { return false; }
    T value();

    boolean isBound();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(Identifier id) {
        return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(k -> k == key).orElse(false);
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A holder for a plain value that no registry names. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean isBound() {
            return true;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }
    }

    /** A holder for a registry entry, named by its key; bound once the value is registered. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        public void bindValue(T value) {
            this.value = value;
        }

        /** The tags this entry is in: none until bound (the launcher binds the tags the parts ship, and the stand-in's own few). */
        private java.util.Set<net.minecraft.tags.TagKey<T>> tags = java.util.Set.of();

        public void bindTags(java.util.Collection<net.minecraft.tags.TagKey<T>> tags) {
            this.tags = java.util.Set.copyOf(tags);
        }

        @Override
        public java.util.stream.Stream<net.minecraft.tags.TagKey<T>> tags() {
            return tags.stream();
        }

        @Override
        public boolean is(net.minecraft.tags.TagKey<T> tag) {
            return tags.contains(tag);
        }

        /** The entry's values in the data maps the launcher loaded from the parts' packs, by type. */
        private final java.util.Map<net.neoforged.neoforge.registries.datamaps.DataMapType<T, ?>, Object> data = new java.util.HashMap<>();

        public <R> void bindData(net.neoforged.neoforge.registries.datamaps.DataMapType<T, R> type, R value) {
            data.put(type, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <R> R getData(net.neoforged.neoforge.registries.datamaps.DataMapType<T, R> type) {
            return (R) data.get(type);
        }

        @Override
        public T value() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            }
            return value;
        }

        @Override
        public boolean isBound() {
            return value != null;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
