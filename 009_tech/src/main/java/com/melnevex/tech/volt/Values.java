package com.melnevex.tech.volt;

import java.math.BigDecimal;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The rules every Volt value follows: which values count as true, how they print, how they compare
 * and how they become map keys. Values are null, Boolean, Double, String, {@link VList},
 * {@link VMap}, {@link VRange}, {@link Closure} and {@link NativeFn}.
 */
public final class Values {

    /** How deep nested lists and maps are printed before "..." stands in. */
    private static final int MAX_PRINT_DEPTH = 8;

    private Values() {}

    /** Only null and false are false; 0, "" and empty lists are true. */
    public static boolean truthy(Object v) {
        // The identity test catches the shared FALSE; the pattern catches any other Boolean
        // holding false.
        return v != null && v != Boolean.FALSE && !(v instanceof Boolean b && !b);
    }

    /** The name type() returns. */
    public static String typeName(Object v) {
        return switch (v) {
            case null -> "null";
            case Boolean b -> "bool";
            case Double d -> "number";
            // Numbers boxed as anything other than Double still report as numbers.
            case Number n -> "number";
            case String s -> "text";
            case VList l -> "list";
            case VMap m -> "map";
            case VRange r -> "range";
            case Closure c -> "function";
            case NativeFn f -> "function";
            default -> v.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT);
        };
    }

    /** The printed form: text as it is, whole numbers without ".0", lists and maps written out. */
    public static String str(Object v) {
        // Text on its own prints bare; inside lists and maps it is quoted and escaped.
        if (v instanceof String s) return s;
        StringBuilder out = new StringBuilder();
        // The identity map holds the containers on the current path, so a list that contains
        // itself prints [...] instead of recursing forever.
        write(out, v, false, 0, new IdentityHashMap<>());
        return out.toString();
    }

    private static void write(StringBuilder out, Object v, boolean quote, int depth, Map<Object, Boolean> seen) {
        switch (v) {
            case null -> out.append("null");
            case Double d -> out.append(number(d));
            case Number n -> out.append(number(n.doubleValue()));
            case String s -> {
                if (quote) out.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
                else out.append(s);
            }
            case VList l -> {
                if (depth >= MAX_PRINT_DEPTH || seen.containsKey(l)) { out.append("[...]"); return; }
                seen.put(l, true);
                out.append('[');
                for (int i = 0; i < l.size(); i++) {
                    if (i > 0) out.append(", ");
                    write(out, l.get(i), true, depth + 1, seen);
                }
                out.append(']');
                // Removed on the way out, so a list reached twice without a cycle prints in full
                // both times.
                seen.remove(l);
            }
            case VMap m -> {
                if (depth >= MAX_PRINT_DEPTH || seen.containsKey(m)) { out.append("{...}"); return; }
                seen.put(m, true);
                out.append('{');
                boolean first = true;
                for (Map.Entry<Object, Object> e : m.entrySet()) {
                    if (!first) out.append(", ");
                    first = false;
                    // Text keys that are valid names print bare, {a: 1}; other text keys are
                    // quoted, {"a b": 1}.
                    write(out, e.getKey(), e.getKey() instanceof String s && !isName(s), depth + 1, seen);
                    out.append(": ");
                    write(out, e.getValue(), true, depth + 1, seen);
                }
                out.append('}');
                seen.remove(m);
            }
            // Booleans, ranges and functions print through their own toString.
            default -> out.append(v);
        }
    }

    private static boolean isName(String s) {
        if (s.isEmpty() || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_')) return false;
        for (int i = 1; i < s.length(); i++) {
            if (!Character.isLetterOrDigit(s.charAt(i)) && s.charAt(i) != '_') return false;
        }
        return true;
    }

    private static String number(double d) {
        if (Double.isNaN(d)) return "nan";
        if (Double.isInfinite(d)) return d > 0 ? "inf" : "-inf";
        // Whole values below 1e15 print as a long: 3.0 gives "3", and -0.0 gives "0".
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        double abs = Math.abs(d);
        if (abs >= 1e-6 && abs < 1e15) {
            // A plain form without exponent: 1.0E-5 prints "0.00001", and 2.50 prints "2.5".
            return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
        }
        // Outside that range the exponent stays, with a small e: 1e20 prints "1.0e20".
        return Double.toString(d).replace("E", "e");
    }

    /** The value as text, or an error naming {@code what} needed it. */
    public static String text(Object v, String what) {
        if (v instanceof String s) return s;
        throw new VoltException(what + " needs text, got " + describe(v), 0);
    }

    /** The value as a number, or an error naming {@code what} needed it. */
    public static double num(Object v, String what) {
        if (v instanceof Double d) return d;
        if (v instanceof Number n) return n.doubleValue();
        throw new VoltException(what + " needs a number, got " + describe(v), 0);
    }

    /**
     * Equality by value for null, booleans, numbers, text and ranges; lists and maps by identity,
     * so two separately built lists are different values even with the same items.
     */
    public static boolean equal(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        // Compared as primitive doubles, so 0 and -0 are equal, where Double.equals would call
        // them different.
        if (a instanceof Double x && b instanceof Double y) return x.doubleValue() == y.doubleValue();
        if (a instanceof String || a instanceof Boolean || a instanceof VRange) return a.equals(b);
        // Lists, maps and functions are equal only as the same object, caught above.
        return false;
    }

    /**
     * Order of two numbers or two texts; anything else is an error naming the operator
     * {@code op} that asked.
     */
    public static int compare(Object a, Object b, String op) {
        // Double.compare orders -0 below 0 and NaN above every number, unlike the operators.
        if (a instanceof Double x && b instanceof Double y) return Double.compare(x, y);
        // Brought to -1, 0 or 1; text orders by UTF-16 code units.
        if (a instanceof String x && b instanceof String y) return Integer.signum(x.compareTo(y));
        throw new VoltException("cannot compare " + describe(a) + " and " + describe(b)
                + " with " + op, 0);
    }

    /**
     * A value as a map key: numbers keep their value (-0 and 0 are one key), null and NaN are
     * refused; everything else is a key as it is.
     */
    public static Object key(Object v) {
        if (v == null) throw new VoltException("a map key cannot be null", 0);
        if (v instanceof Double d) {
            if (d.isNaN()) throw new VoltException("a map key cannot be nan", 0);
            // -0.0 compares equal to 0 and comes back as positive 0.0, so both reach the same map
            // entry.
            return d == 0 ? 0.0 : d;
        }
        // Other boxed numbers become Double keys, so an Integer 1 and 1.0 find the same entry.
        if (v instanceof Number n) return key(n.doubleValue());
        return v;
    }

    /** A short description for error messages: the type and, for simple values, the value. */
    public static String describe(Object v) {
        return switch (v) {
            case null -> "null";
            case Boolean b -> b.toString();
            case Double d -> "the number " + number(d);
            // Text over 24 characters is cut to 21 plus "...", keeping the quoted part at 24.
            case String s -> s.length() > 24 ? "text \"" + s.substring(0, 21) + "...\"" : "text \"" + s + "\"";
            case VList l -> "a list";
            case VMap m -> "a map";
            case VRange r -> "a range";
            case Closure c -> "the function " + c.name();
            case NativeFn f -> "the function " + f.name();
            default -> "a " + typeName(v);
        };
    }
}
