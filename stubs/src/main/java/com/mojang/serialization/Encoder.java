// Stand-in for Mojang's codec library (DataFixerUpper): own code written from this project's calls.
package com.mojang.serialization;

/** Writes a value into some data format described by a {@link DynamicOps}. */
public interface Encoder<A> {
    /** Encodes {@code input} and merges it into {@code prefix}. */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }
}
