// Stand-in for Minecraft's net.minecraft.core.Registry: only what this project calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    /**
     * Unknown ids decode to null or the default here, where the game's codec reports an error.
     */
    default com.mojang.serialization.Codec<T> byNameCodec() { return net.minecraft.resources.Identifier.CODEC.xmap(this::getValue, this::getKey); }
    /** The members of a tag: the entries bound to it, when any are. */
    default java.util.Optional<HolderSet.Named<T>> get(net.minecraft.tags.TagKey<T> tag) {
        java.util.List<net.minecraft.core.Holder<T>> members = listElements().filter(h -> h.is(tag)).<net.minecraft.core.Holder<T>>map(h -> h).toList();
        return members.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(new HolderSet.Named<>(tag, members));
    }
    /** Each entry's value in the data map, for the entries that have one. */
    default <A> java.util.Map<net.minecraft.resources.ResourceKey<T>, A> getDataMap(net.neoforged.neoforge.registries.datamaps.DataMapType<T, A> type) { return listElements().filter(h -> h.getData(type) != null).collect(java.util.stream.Collectors.toMap(Holder.Reference::key, h -> h.getData(type))); }
    default Iterable<net.minecraft.core.Holder<T>> getTagOrEmpty(net.minecraft.tags.TagKey<T> tag) { return get(tag).<Iterable<net.minecraft.core.Holder<T>>>map(set -> set.stream().toList()).orElse(java.util.List.of()); }
    ResourceKey<? extends Registry<T>> key();

    /** The value under {@code id}, or null. */
    T getValue(Identifier id);

    T getValue(ResourceKey<T> key);

    Identifier getKey(T value);

    Optional<Holder.Reference<T>> get(Identifier id);

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    default Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    Stream<T> stream();

    int getId(T value);

    T byId(int id);

    int size();

    Holder<T> wrapAsHolder(T value);

    Stream<Holder.Reference<T>> listElements();
}
