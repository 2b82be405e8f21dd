// Stand-in for Mojang's codec library (DataFixerUpper): own code written from this project's calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/** Reads a value from some data format described by a {@link DynamicOps}. */
public interface Decoder<A> {
    /** Decodes a value; the pair's second part is the input that was not used. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }
}
