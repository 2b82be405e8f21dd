package com.melnevex.tech.volt;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;

/**
 * The fuel charged for touching data. VM fuel counts instructions; this counts
 * items and characters, so copying or scanning data costs in proportion to its
 * size.
 */
public final class Cost {
    /** largest single copy (string join, replace) in characters */
    public static final int MAX_COPY = 65536;

    private Cost() {
    }

    /** copying n items of structured data */
    public static int items(long n) {
        return clamp(n / 4);
    }

    /** copying or scanning n characters of text */
    public static int text(long chars) {
        return clamp(chars / 32);
    }

    /** writing n bytes */
    public static int write(long bytes) {
        return clamp(bytes / 64);
    }

    /** parsing n characters of program source */
    public static int compile(long chars) {
        return clamp(chars);
    }

    /**
     * Cost of copying a value in one call: every list, map and string it
     * reaches is counted, shared ones each time they are reached.
     */
    public static int value(Object v) {
        long items = 0;
        long chars = 0;
        var todo = new java.util.ArrayDeque<Object>();
        var depths = new java.util.ArrayDeque<Integer>();
        // A null root is swapped for a value that the switch ignores, since ArrayDeque refuses
        // null.
        todo.push(v == null ? Boolean.FALSE : v);
        depths.push(0);
        while (!todo.isEmpty()) {
            Object o = todo.pop();
            int depth = depths.pop();
            // The limit is checked when an element is popped, so a value seventeen levels deep
            // fails even if it is small.
            if (depth > 16) {
                throw new VoltException("value is nested too deeply to copy", 0);
            }
            switch (o) {
                case String s -> chars += s.length();
                case List<?> l -> {
                    items += l.size();
                    // Only lists, maps and text are pushed; numbers and other leaves cost nothing
                    // beyond the item already counted.
                    for (Object x : l) if (x instanceof List || x instanceof Map || x instanceof String) {
                        todo.push(x);
                        depths.push(depth + 1);
                    }
                }
                case Map<?, ?> m -> {
                    items += m.size();
                    for (var e : m.entrySet()) {
                        if (e.getKey() instanceof String) {
                            todo.push(e.getKey());
                            depths.push(depth + 1);
                        }
                        Object x = e.getValue();
                        if (x instanceof List || x instanceof Map || x instanceof String) {
                            todo.push(x);
                            depths.push(depth + 1);
                        }
                    }
                }
                default -> {
                }
            }
            // Checked after each element, so a huge or cyclic structure stops early instead of
            // being walked in full; a list that reaches itself keeps adding its size until this
            // limit trips.
            if (items > MAX_COPY) {
                throw new VoltException("value is too large to copy (more than " + MAX_COPY
                        + " items, counting shared lists each time)", 0);
            }
        }
        // For example, 400 items and 3200 characters cost 100 + 100 = 200.
        return clamp(items / 4 + chars / 32);
    }

    private static int clamp(long n) {
        // Negative counts become 0 and anything past int range becomes Integer.MAX_VALUE, so
        // callers can pass long sizes without overflow.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, n));
    }
}
