// Stand-in for Mojang's codec library (DataFixerUpper): own code written from this project's calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** How to build and take apart values of one data format {@code T} (JSON, NBT...). */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> input);

    T createMap(Stream<Pair<T, T>> map);

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> {
            // Here a duplicate key quietly keeps its last value; the library collects the entries
            // with a map collector and turns a duplicate key into an error result.
            Map<T, T> map = new LinkedHashMap<>();
            entries.forEach(p -> map.put(p.getFirst(), p.getSecond()));
            return MapLike.forMap(map, this);
        });
    }

    /** {@code list} (or nothing, if empty) with {@code values} appended. */
    default DataResult<T> mergeToList(T list, List<T> values) {
        if (list.equals(empty())) return DataResult.success(createList(values.stream()));
        return getStream(list).map(s -> createList(Stream.concat(s, values.stream())));
    }

    /** {@code map} (or nothing, if empty) with {@code values} added. */
    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        if (map.equals(empty())) return DataResult.success(createMap(values));
        return getMapValues(map).map(s -> {
            Map<T, T> merged = new LinkedHashMap<>();
            s.forEach(p -> merged.put(p.getFirst(), p.getSecond()));
            merged.putAll(values);
            return createMap(merged);
        });
    }

    default DataResult<ByteBuffer> getByteBuffer(T input) {
        return getStream(input).flatMap(s -> {
            List<T> list = s.toList();
            ByteBuffer buffer = ByteBuffer.allocate(list.size());
            for (T element : list) {
                DataResult<Number> n = getNumberValue(element);
                if (n.isError()) return DataResult.error(() -> "Some elements are not bytes: " + input);
                buffer.put(n.getOrThrow().byteValue());
            }
            return DataResult.success(buffer.flip());
        });
    }

    default T createByteList(ByteBuffer input) {
        ByteBuffer copy = input.duplicate().clear();
        return createList(IntStream.range(0, copy.capacity()).mapToObj(i -> createByte(copy.get(i))));
    }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> list = s.toList();
            int[] values = new int[list.size()];
            for (int i = 0; i < values.length; i++) {
                DataResult<Number> n = getNumberValue(list.get(i));
                if (n.isError()) return DataResult.error(() -> "Some elements are not ints: " + input);
                values[i] = n.getOrThrow().intValue();
            }
            return DataResult.success(IntStream.of(values));
        });
    }

    default T createIntList(IntStream input) {
        return createList(input.mapToObj(this::createInt));
    }

    T remove(T input, String key);

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder<>(this);
    }
}
