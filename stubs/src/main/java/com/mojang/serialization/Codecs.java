// Stand-in for Mojang's codec library (DataFixerUpper): own code written from this project's calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** The codec implementations behind {@link Codec}'s factories. */
final class Codecs {
    private Codecs() {
    }

    abstract static class Primitive<A> implements Codec<A> {
        private final String name;

        Primitive(String name) {
            this.name = name;
        }

        abstract <T> DataResult<A> read(DynamicOps<T> ops, T input);

        abstract <T> T write(DynamicOps<T> ops, A value);

        @Override
        public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
            T value = write(ops, input);
            return prefix.equals(ops.empty()) ? DataResult.success(value)
                    : DataResult.error(() -> "Cannot merge a " + name + " into " + prefix, value);
        }

        @Override
        public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(a -> Pair.of(a, ops.empty()));
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0 ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
    }

    static final class ListCodec<E> implements Codec<List<E>> {
        private final Codec<E> element;

        ListCodec(Codec<E> element) {
            this.element = element;
        }

        @Override
        public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
            List<T> encoded = new ArrayList<>();
            Supplier<String> error = null;
            for (E e : input) {
                DataResult<T> r = element.encodeStart(ops, e);
                r.resultOrPartial().ifPresent(encoded::add);
                if (r.isError()) error = join(error, r);
            }
            DataResult<T> merged = ops.mergeToList(prefix, encoded);
            return error == null ? merged : DataResult.error(error, merged.resultOrPartial().orElse(null));
        }

        @Override
        public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(stream -> {
                List<E> values = new ArrayList<>();
                Supplier<String> error = null;
                for (T t : stream.toList()) {
                    DataResult<E> r = element.parse(ops, t);
                    r.resultOrPartial().ifPresent(values::add);
                    if (r.isError()) error = join(error, r);
                }
                // The library's list codec pairs the decoded elements with a list of the inputs
                // that failed to decode; this stub always pairs them with ops.empty(), so the
                // remainder carries no failed elements.
                Pair<List<E>, T> result = Pair.of(List.copyOf(values), ops.empty());
                return error == null ? DataResult.success(result) : DataResult.error(error, result);
            });
        }

        @Override
        public String toString() {
            return "ListCodec[" + element + "]";
        }
    }

    static final class MapOfCodec<K, V> implements Codec<Map<K, V>> {
        private final Codec<K> keys;
        private final Codec<V> values;

        MapOfCodec(Codec<K> keys, Codec<V> values) {
            this.keys = keys;
            this.values = values;
        }

        @Override
        public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
            Map<T, T> encoded = new LinkedHashMap<>();
            Supplier<String> error = null;
            for (Map.Entry<K, V> e : input.entrySet()) {
                DataResult<T> k = keys.encodeStart(ops, e.getKey());
                DataResult<T> v = values.encodeStart(ops, e.getValue());
                if (k.isSuccess() && v.isSuccess()) {
                    encoded.put(k.getOrThrow(), v.getOrThrow());
                } else {
                    error = join(error, k.isError() ? k : v);
                }
            }
            DataResult<T> merged = ops.mergeToMap(prefix, encoded);
            return error == null ? merged : DataResult.error(error, merged.resultOrPartial().orElse(null));
        }

        @Override
        public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Map<K, V> decoded = new LinkedHashMap<>();
                Supplier<String> error = null;
                for (Pair<T, T> entry : entries.toList()) {
                    DataResult<K> k = keys.parse(ops, entry.getFirst());
                    DataResult<V> v = values.parse(ops, entry.getSecond());
                    if (k.isSuccess() && v.isSuccess()) {
                        decoded.put(k.getOrThrow(), v.getOrThrow());
                    } else {
                        error = join(error, k.isError() ? k : v);
                    }
                }
                // This stub pairs the decoded map with ops.empty(), unlike the library's unbounded
                // map codec, which pairs it with the whole input.
                Pair<Map<K, V>, T> result = Pair.of(java.util.Collections.unmodifiableMap(decoded), ops.empty());
                return error == null ? DataResult.success(result) : DataResult.error(error, result);
            });
        }

        @Override
        public String toString() {
            return "UnboundedMapCodec[" + keys + " -> " + values + "]";
        }
    }

    static final class FieldCodec<A> extends MapCodec<A> {
        private final String name;
        private final Codec<A> codec;

        FieldCodec(String name, Codec<A> codec) {
            this.name = name;
            this.codec = codec;
        }

        @Override
        public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
            T value = input.get(name);
            if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
            return codec.parse(ops, value).mapError(e -> name + ": " + e);
        }

        @Override
        public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            return prefix.add(name, codec.encodeStart(ops, input));
        }

        @Override
        public String toString() {
            return "Field[" + name + ": " + codec + "]";
        }
    }

    static final class OptionalFieldCodec<A> extends MapCodec<Optional<A>> {
        private final String name;
        private final Codec<A> codec;

        OptionalFieldCodec(String name, Codec<A> codec) {
            this.name = name;
            this.codec = codec;
        }

        @Override
        public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
            T value = input.get(name);
            if (value == null) return DataResult.success(Optional.empty());
            DataResult<A> parsed = codec.parse(ops, value);
            if (parsed.isSuccess()) return parsed.map(Optional::of);
            return parsed.mapError(e -> name + ": " + e).map(Optional::of);
        }

        @Override
        public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            return input.isPresent() ? prefix.add(name, codec.encodeStart(ops, input.get())) : prefix;
        }

        @Override
        public String toString() {
            return "OptionalField[" + name + ": " + codec + "]";
        }
    }

    private static Supplier<String> join(Supplier<String> before, DataResult<?> failed) {
        String message = failed.error().map(DataResult.Error::message).orElse("");
        return before == null ? () -> message : () -> before.get() + "; " + message;
    }
}
