package com.melnevex.tech.computer.bus;

import com.melnevex.tech.volt.VList;
import com.melnevex.tech.volt.VMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Values carried by the bus. Deliberately narrow: nil, numbers, booleans,
 * short strings and nested tables of the same. No live world state, no
 * positions, no items, no handles - a computer controls machines, it does not
 * hold references to the world.
 */
public final class BusValues {

    /**
     * Strings longer than this many chars are refused in either direction.
     */
    public static final int MAX_TEXT = 64 * 1024;
    public static final int MAX_ITEMS = 4096;
    /**
     * Depth counts containers from the top value, so a value nested more than eight levels below
     * the top is refused.
     */
    public static final int MAX_DEPTH = 8;

    /** Freeze a value into what the bus may carry, rejecting anything else. */
    public static Object in(Object value) {
        return in(value, 0);
    }

    /**
     * Only Double is accepted as a number here; other Number types fall through to the default
     * case and are refused.
     */
    private static Object in(Object v, int depth) {
        if (depth > MAX_DEPTH) throw new DeviceException("value is nested too deeply");
        return switch (v) {
            case null -> null;
            case Double n -> n;
            case Boolean b -> b;
            case String s -> checkText(s);
            case VList list -> {
                // The size is checked before copying, so an oversized list fails without building
                // a partial copy.
                if (list.size() > MAX_ITEMS) throw new DeviceException("list is too long for the bus");
                List<Object> out = new ArrayList<>(list.size());
                for (Object e : list) out.add(in(e, depth + 1));
                yield out;
            }
            case VMap map -> {
                if (map.size() > MAX_ITEMS) throw new DeviceException("map is too large for the bus");
                // LinkedHashMap keeps the map's iteration order; keys are frozen too, so a key may
                // itself be a list or map.
                Map<Object, Object> out = new LinkedHashMap<>();
                for (Map.Entry<Object, Object> e : map.entrySet()) {
                    out.put(in(e.getKey(), depth + 1), in(e.getValue(), depth + 1));
                }
                yield out;
            }
            default -> throw new DeviceException("cannot send a " + typeName(v) + " to a device");
        };
    }

    /**
     * Prepare what came out of a peripheral for the script: any {@link Enum}
     * becomes its lowercase name, lists and maps become lua-visible values,
     * numbers become doubles. Anything else fails loudly.
     */
    public static Object out(Object value) {
        return out(value, 0);
    }

    /**
     * Unlike in, any Number is accepted and widened to double, so integers and longs from a device
     * reach the script as doubles.
     */
    private static Object out(Object v, int depth) {
        if (depth > MAX_DEPTH) throw new DeviceException("device answered with a value nested too deeply");
        return switch (v) {
            case null -> null;
            case Number n -> n.doubleValue();
            case Boolean b -> b;
            case String s -> checkText(s);
            // Locale.ROOT keeps the lowercasing independent of the server's default locale.
            case Enum<?> e -> e.name().toLowerCase(Locale.ROOT);
            case List<?> source -> {
                if (source.size() > MAX_ITEMS) throw new DeviceException("device answered with too many items");
                VList out = new VList();
                for (Object e : source) out.add(out(e, depth + 1));
                yield out;
            }
            case Map<?, ?> source -> {
                if (source.size() > MAX_ITEMS) throw new DeviceException("device answered with too many entries");
                VMap out = new VMap();
                for (Map.Entry<?, ?> e : source.entrySet()) {
                    out.put(out(e.getKey(), depth + 1), out(e.getValue(), depth + 1));
                }
                yield out;
            }
            // An unsupported answer type throws IllegalStateException, not DeviceException,
            // because the device broke the rules, not the script.
            default -> throw new IllegalStateException("device answered with a " + typeName(v));
        };
    }

    private static String checkText(String s) {
        if (s.length() > MAX_TEXT) throw new DeviceException("text is too long for the bus");
        return s;
    }

    private static String typeName(Object v) {
        return v.getClass().getSimpleName();
    }

    private BusValues() {}
}
