package com.melnevex.tech.volt;

import java.util.ArrayList;
import java.util.Collection;

/** A Volt list: a mutable, ordered, indexable sequence of any values (a direct {@code ArrayList}). */
public final class VList extends ArrayList<Object> {
    /** Upper bound on a list's length. */
    public static final int MAX_SIZE = 16384;

    public VList() {}

    public VList(Collection<?> items) {
        super(items);
    }

    /** Throws if growing the list by {@code extra} items would exceed {@link #MAX_SIZE}. */
    void checkGrow(int extra) {
        // Checks the total after growth, so a list at 16380 may add 4 items but not 5.
        if (size() + extra > MAX_SIZE)
            throw new VoltException("list is too long (limit " + MAX_SIZE + " items)", 0);
    }
}
