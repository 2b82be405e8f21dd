// Stand-in for Mojang's codec library (DataFixerUpper): own code written from this project's calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** The outcome of encoding or decoding: a value, or an error message with perhaps a partial value. */
public final class DataResult<R> {
    /** An error's message and the partial value decoded so far, if any. */
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }

    /**
     * Unlike the library's DataResult, no Lifecycle is kept next to the value or the error.
     */
    private final Optional<R> value;
    private final Supplier<String> error;

    private DataResult(Optional<R> value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(Optional.of(result), null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(Optional.empty(), message);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(Optional.ofNullable(partial), message);
    }

    public boolean isSuccess() { return error == null; }
    public boolean isError() { return error != null; }

    public Optional<R> result() {
        return isSuccess() ? value : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(error, value)) : Optional.empty();
    }

    public Optional<R> resultOrPartial() {
        return value;
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) throw exception.apply(error.get());
        return value.orElseThrow();
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return new DataResult<>(value.map(f), error);
    }

    public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> f) {
        if (value.isEmpty()) return new DataResult<>(Optional.empty(), error);
        DataResult<R2> next = f.apply(value.get());
        if (error == null) return next;
        return new DataResult<>(next.value, next.error == null ? error : join(error, next.error));
    }

    public DataResult<R> mapError(Function<String, String> f) {
        return error == null ? this : new DataResult<>(value, () -> f.apply(error.get()));
    }

    /** Both messages, {@code a} first, as "a; b". */
    public static Supplier<String> join(Supplier<String> a, Supplier<String> b) {
        return () -> a.get() + "; " + b.get();
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.Success[" + value.orElse(null) + "]"
                : "DataResult.Error['" + error.get() + "'" + value.map(v -> ": " + v).orElse("") + "]";
    }
}
