package com.melnevex.tech.volt;

import java.util.LinkedHashMap;

/** A Volt map: a mutable key→value dictionary. Iteration follows insertion order, so output is
 *  deterministic. */
public final class VMap extends LinkedHashMap<Object, Object> {
    /** Upper bound on a map's entry count. */
    public static final int MAX_SIZE = 16384;

    public VMap with(String key, Object value) {
        put(key, value);
        return this;
    }

    /** Throws if inserting a new key would exceed {@link #MAX_SIZE} (updating an existing key is fine). */
    void checkGrow(Object key) {
        // A full map may still overwrite an existing key; only a new key beyond 16384 entries is
        // refused.
        if (size() >= MAX_SIZE && !containsKey(key))
            throw new VoltException("map is too large (limit " + MAX_SIZE + " keys)", 0);
    }
}
