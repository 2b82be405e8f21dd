/*
 * Builds the interpreter's global function table. install wraps each builtin lambda in a NativeFn,
 * which receives the VM and the raw argument array, and core runs install into a fresh HashMap
 * with its own Random. Arguments are read through arg, which gives null past the end, so a missing
 * argument reaches the Values conversions rather than raising an index error. The math VMap is
 * filled last, reusing NativeFn objects already placed in the globals, so the order of
 * registration inside install matters.
 */
package com.melnevex.tech.volt;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The standard library: global functions like {@code range} and {@code keys}, plus a {@code math}
 * namespace table. Every function is a {@link NativeFn}; bad argument types are reported as a
 * {@link VoltException}.
 */
public final class Stdlib {

    private Stdlib() {}

    /** The i-th argument, or null when absent (functions are lenient about arity). */
    private static Object arg(Object[] args, int i) {
        // An index past the end yields null, so len() with no arguments returns 0.0 and num()
        // returns null.
        return i < args.length ? args[i] : null;
    }

    /** The i-th argument as a number, with a contextual error name. */
    private static double num(Object[] args, int i, String what) {
        return Values.num(arg(args, i), what);
    }

    /** Populates the globals table with all standard functions and the {@code math} table. */
    public static void install(Map<String, Object> into, Random random) {
        fn(into, "str", (vm, a) -> Values.str(arg(a, 0)));
        fn(into, "num", (vm, a) -> {
            Object v = arg(a, 0);
            if (v instanceof Double) return v;
            if (v instanceof Boolean b) return b ? 1.0 : 0.0;
            // parseNumber returns null for text that is not a number, so num("abc") gives null
            // rather than an error.
            if (v instanceof String s) return parseNumber(s);
            return null;
        });
        fn(into, "int", (vm, a) -> {
            Object v = arg(a, 0) instanceof String s ? parseNumber(s) : arg(a, 0);
            // Narrowing a double to long maps NaN to 0 and saturates huge values at the long
            // bounds before converting back.
            if (v instanceof Double d) return (double) (long) (double) d; // truncate toward zero
            return null;
        });
        fn(into, "type", (vm, a) -> Values.typeName(arg(a, 0)));
        fn(into, "len", (vm, a) -> {
            Object v = arg(a, 0);
            if (v == null) return 0.0;
            if (v instanceof String s) return (double) s.length();
            if (v instanceof VList l) return (double) l.size();
            if (v instanceof VMap m) return (double) m.size();
            if (v instanceof VRange r) return (double) r.size();
            throw new VoltException("len() needs text, a list or a map, got " + Values.describe(v), 0);
        });

        // Collections.
        fn(into, "range", (vm, a) -> {
            if (a.length == 0) throw new VoltException("range needs an end: range(10) or range(1, 10)", 0);
            // With one argument it is the end and start is 0; range(5) becomes VRange(0, 5, 1),
            // whose size is ceil(5 / 1) = 5 elements, 0 through 4.
            double start = a.length >= 2 ? num(a, 0, "range") : 0, end = a.length >= 2 ? num(a, 1, "range") : num(a, 0, "range");
            double step = a.length >= 3 ? num(a, 2, "range") : 1;
            // A zero step is rejected here rather than left as the empty range that VRange.size
            // would report.
            if (step == 0) throw new VoltException("range step cannot be 0", 0);
            return new VRange(start, end, step);
        });
        fn(into, "list", (vm, a) -> {
            Object v = arg(a, 0);
            VList out = new VList();
            if (v == null) {
                // empty
            } else if (v instanceof VList l) {
                out.addAll(l);
            } else if (v instanceof VRange r) {
                // VRange.size can reach Integer.MAX_VALUE, so the length is checked before
                // anything is built; range(1, 1000000) is refused.
                if (r.size() > VList.MAX_SIZE) throw new VoltException("range is too long to turn into a list", 0);
                for (int i = 0; i < r.size(); i++) out.add(r.get(i));
            } else if (v instanceof VMap m) {
                // Keys come out in the map's insertion order.
                out.addAll(m.keySet());
            } else if (v instanceof String s) {
                // Each UTF-16 unit becomes its own one-character string, so a surrogate pair
                // splits into two entries.
                for (char c : s.toCharArray()) out.add(String.valueOf(c));
            } else {
                // Any other single value becomes a one-element list.
                out.add(v);
            }
            return out;
        });
        fn(into, "keys", (vm, a) -> {
            Object v = arg(a, 0);
            // A non-map argument yields an empty list, not an error.
            return v instanceof VMap m ? new VList(m.keySet()) : new VList();
        });
        fn(into, "values", (vm, a) -> {
            Object v = arg(a, 0);
            return v instanceof VMap m ? new VList(m.values()) : new VList();
        });
        fn(into, "has", (vm, a) -> {
            Object v = arg(a, 0);
            // The key goes through Values.key before lookup, and a non-map first argument yields
            // false.
            return v instanceof VMap m && m.containsKey(Values.key(arg(a, 1)));
        });

        // Math.
        fn(into, "abs", (vm, a) -> Math.abs(num(a, 0, "abs")));
        fn(into, "floor", (vm, a) -> Math.floor(num(a, 0, "floor")));
        fn(into, "ceil", (vm, a) -> Math.ceil(num(a, 0, "ceil")));
        fn(into, "round", (vm, a) -> {
            // round(3.14159, 2): f = 100, Math.round(314.159) = 314, and 314 / 100 = 3.14.
            // Math.round rounds halves upward, so round(-2.5) gives -2.0.
            double places = a.length > 1 ? num(a, 1, "round") : 0, f = Math.pow(10, places);
            return Math.round(num(a, 0, "round") * f) / f;
        });
        fn(into, "min", (vm, a) -> extreme(a, true));
        fn(into, "max", (vm, a) -> extreme(a, false));
        // Called as clamp(x, lo, hi). clamp(15, 0, 10) gives min(10, 15) = 10, then max(0, 10) =
        // 10. If lo exceeds hi, lo wins.
        fn(into, "clamp", (vm, a) -> Math.max(num(a, 1, "clamp"), Math.min(num(a, 2, "clamp"), num(a, 0, "clamp"))));
        fn(into, "sqrt", (vm, a) -> Math.sqrt(num(a, 0, "sqrt")));
        fn(into, "random", (vm, a) -> {
            if (a.length == 0) return random.nextDouble();
            // random(n) draws from 1 to n, and random(a, b) draws from a to b.
            double lo = a.length >= 2 ? num(a, 0, "random") : 1, hi = a.length >= 2 ? num(a, 1, "random") : num(a, 0, "random");
            if (hi < lo) throw new VoltException("random(a, b) needs a <= b", 0);
            // random(1, 6): the width is 6 - 1 + 1 = 6, so floor(1 + r * 6) lies in 1 to 6 for r
            // in [0, 1).
            return Math.floor(lo + random.nextDouble() * (Math.floor(hi) - Math.ceil(lo) + 1));
        });

        // Text & conversion.
        fn(into, "chr", (vm, a) -> String.valueOf((char) (int) num(a, 0, "chr")));
        fn(into, "ord", (vm, a) -> {
            String s = Values.text(arg(a, 0), "ord");
            // Empty text gives null. Otherwise the result is the first UTF-16 unit's code as a
            // double.
            return s.isEmpty() ? null : (double) s.charAt(0);
        });
        fn(into, "error", (vm, a) -> {
            Object v = arg(a, 0);
            // Carries the raised value itself along with its text.
            throw new VoltException(Values.str(v), 0, null, v);
        });
        fn(into, "assert", (vm, a) -> {
            if (!Values.truthy(arg(a, 0)))
                throw new VoltException(a.length > 1 ? Values.str(a[1]) : "assertion failed", 0);
            // The checked value is returned, so assert can wrap an expression in place.
            return arg(a, 0);
        });

        // Compiles source text given at runtime and asks the VM to call it.
        fn(into, "eval", (vm, a) -> {
            String source = Values.text(arg(a, 0), "eval");
            Closure code = Volt.compileRepl(source, "eval");
            return new Vm.CallRequest(code, new Object[0], null);
        });

        // The math namespace.
        VMap math = new VMap();
        math.put("pi", Math.PI);
        math.put("e", Math.E);
        math.put("huge", Double.POSITIVE_INFINITY);
        method(math, "sin", (vm, a) -> Math.sin(num(a, 0, "sin")));
        method(math, "cos", (vm, a) -> Math.cos(num(a, 0, "cos")));
        method(math, "tan", (vm, a) -> Math.tan(num(a, 0, "tan")));
        method(math, "atan2", (vm, a) -> Math.atan2(num(a, 0, "atan2"), num(a, 1, "atan2")));
        method(math, "pow", (vm, a) -> Math.pow(num(a, 0, "pow"), num(a, 1, "pow")));
        method(math, "log", (vm, a) -> a.length > 1 ? Math.log(num(a, 0, "log")) / Math.log(num(a, 1, "log"))
                : Math.log(num(a, 0, "log")));
        method(math, "exp", (vm, a) -> Math.exp(num(a, 0, "exp")));
        // These entries are the same NativeFn objects as the globals. This loop must run after
        // they are registered, or into.get would put null.
        for (String k : new String[] {"sqrt", "abs", "floor", "ceil", "round", "min", "max", "clamp", "random"})
            math.put(k, into.get(k));
        into.put("math", math);
    }

    /**
     * Globals go into a plain Map, while method below targets the math VMap.
     */
    private static void fn(Map<String, Object> into, String name, NativeFn.Impl impl) {
        into.put(name, new NativeFn(name, impl));
    }

    private static void method(VMap into, String name, NativeFn.Impl impl) {
        into.put(name, new NativeFn(name, impl));
    }

    /** min/max over the arguments, or over a single list argument. */
    private static Object extreme(Object[] args, boolean min) {
        Object[] items = args;
        if (args.length == 1 && args[0] instanceof VList l) items = l.toArray();
        if (items.length == 0) return null;
        Object best = items[0];
        for (int i = 1; i < items.length; i++) {
            int c = Values.compare(items[i], best, min ? "min" : "max");
            if (min ? c < 0 : c > 0) best = items[i];
        }
        return best;
    }

    /** Parses a Volt-style number literal (with 0x hex); returns null if it isn't one. */
    static Object parseNumber(String s) {
        String t = s.strip();
        if (t.isEmpty()) return null;
        try {
            // "0x1F" gives 31.0. A leading sign before the prefix fails the test and falls through
            // to the pattern below.
            if (t.startsWith("0x") || t.startsWith("0X")) return (double) Long.parseLong(t.substring(2), 16);
            // The pattern rejects forms Double.parseDouble would accept, such as "Infinity", "NaN"
            // or a trailing "d", so those give null.
            if (!t.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return null;
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Builds a fresh globals table. */
    public static Map<String, Object> core() {
        Map<String, Object> out = new HashMap<>();
        // Each table gets its own unseeded Random.
        install(out, new Random());
        return out;
    }
}
