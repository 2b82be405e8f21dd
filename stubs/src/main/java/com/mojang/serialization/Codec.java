// Stand-in for Mojang's codec library (DataFixerUpper): own code written from this project's calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;
/** Encodes and decodes values of {@code A} in any data format. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {
    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }
        };
    }

    Codec<Boolean> BOOL = new Codecs.Primitive<>("Bool") {
        @Override <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
        @Override <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
    };
    Codec<Integer> INT = new Codecs.Primitive<>("Int") {
        @Override <T> DataResult<Integer> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
        @Override <T> T write(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }
    };
    Codec<Long> LONG = new Codecs.Primitive<>("Long") {
        @Override <T> DataResult<Long> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::longValue); }
        @Override <T> T write(DynamicOps<T> ops, Long value) { return ops.createLong(value); }
    };
    Codec<Float> FLOAT = new Codecs.Primitive<>("Float") {
        @Override <T> DataResult<Float> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }
        @Override <T> T write(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }
    };
    Codec<Double> DOUBLE = new Codecs.Primitive<>("Double") {
        @Override <T> DataResult<Double> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::doubleValue); }
        @Override <T> T write(DynamicOps<T> ops, Double value) { return ops.createDouble(value); }
    };
    Codec<String> STRING = new Codecs.Primitive<>("String") {
        @Override <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
        @Override <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
    };
    Codec<ByteBuffer> BYTE_BUFFER = new Codecs.Primitive<>("ByteBuffer") {
        @Override <T> DataResult<ByteBuffer> read(DynamicOps<T> ops, T input) { return ops.getByteBuffer(input); }
        @Override <T> T write(DynamicOps<T> ops, ByteBuffer value) { return ops.createByteList(value); }
    };
    Codec<IntStream> INT_STREAM = new Codecs.Primitive<>("IntStream") {
        @Override <T> DataResult<IntStream> read(DynamicOps<T> ops, T input) { return ops.getIntStream(input); }
        @Override <T> T write(DynamicOps<T> ops, IntStream value) { return ops.createIntList(value); }
    };

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(Codecs.checkRange(min, max));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(Codecs.checkRange(min, max));
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return new Codecs.ListCodec<>(element);
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codecs.MapOfCodec<>(keyCodec, elementCodec);
    }

    /** Decodes with {@code primary}, falling back to {@code alternative}; encodes with {@code primary}. */
    static <S> Codec<S> withAlternative(Codec<S> primary, Codec<? extends S> alternative) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return primary.encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<S, T>> first = primary.decode(ops, input);
                if (first.isSuccess()) return first;
                DataResult<Pair<S, T>> second = alternative.decode(ops, input).map(p -> Pair.<S, T>of(p.getFirst(), p.getSecond()));
                // When both attempts fail, this stub returns the primary's error alone, while the
                // library's version, built on an either codec, can return the alternative's
                // partial result or an error that names both failures.
                return second.isSuccess() ? second : first;
            }
        };
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default Codec<List<A>> listOf(int minSize, int maxSize) {
        return listOf().validate(list -> list.size() >= minSize && list.size() <= maxSize ? DataResult.success(list)
                : DataResult.error(() -> "List has " + list.size() + " elements, expected [" + minSize + "-" + maxSize + "]"));
    }

    default Codec<List<A>> sizeLimitedListOf(int maxSize) {
        return listOf(0, maxSize);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> ((DataResult<S>) to.apply(p.getFirst()))
                        .map(s -> Pair.of(s, p.getSecond())));
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    default MapCodec<A> fieldOf(String name) {
        return new Codecs.FieldCodec<>(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return new Codecs.OptionalFieldCodec<>(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    static <A> Codec<A> unit(A value) {
        return MapCodec.unit(value).codec();
    }
}
