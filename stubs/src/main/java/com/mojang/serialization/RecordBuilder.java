// Stand-in for Mojang's codec library (DataFixerUpper): own code written from this project's calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Collects the fields a map codec writes, with any errors, and builds the map at the end. */
public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<T, T> fields = new LinkedHashMap<>();
    private Supplier<String> error;

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public DynamicOps<T> ops() { return ops; }

    public RecordBuilder<T> add(T key, T value) {
        fields.put(key, value);
        return this;
    }

    public RecordBuilder<T> add(String key, T value) {
        return add(ops.createString(key), value);
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        value.resultOrPartial().ifPresent(v -> add(key, v));
        return withErrorsFrom(value);
    }

    public RecordBuilder<T> add(T key, DataResult<T> value) {
        value.resultOrPartial().ifPresent(v -> add(key, v));
        return withErrorsFrom(value);
    }

    public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
        result.error().ifPresent(e -> {
            Supplier<String> before = error;
            error = before == null ? e.messageSupplier() : DataResult.join(before, e.messageSupplier());
        });
        return this;
    }

    /** The collected fields merged into {@code prefix}. */
    public DataResult<T> build(T prefix) {
        DataResult<T> built = ops.mergeToMap(prefix, fields);
        if (error == null) return built;
        Supplier<String> message = error;
        return DataResult.error(message, built.resultOrPartial().orElse(null));
    }
}
