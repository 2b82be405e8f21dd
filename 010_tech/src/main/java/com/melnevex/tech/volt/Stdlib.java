/*
 * Registers each Volt builtin as a pure NativeFn in a caller-supplied globals map, then assembles
 * the math map from its own trig and log functions plus the bare math builtins, which it reads
 * back out of that same map. Each builtin receives the running VM and the raw argument array.
 * Arguments are read through arg and coerced through Values. Builtins that produce text or lists
 * charge the VM through Cost in proportion to what they build. eval does not return a value but
 * hands the VM a call request to run.
 */
package com.melnevex.tech.volt;

import java.util.HashMap;
import java.util.Map;

/**
 * The standard library: the builtins a Volt program can call. All of them are {@code PURE}.
 * {@code random} draws from the VM's own random stream.
 *
 * Arguments are checked against their accepted types here, by hand (see {@link Values}).
 *
 * The only namespace is {@code math}, a map that holds its own functions plus the bare math builtins.
 */
public final class Stdlib {

    private Stdlib() {
    }

    /**
     * A missing trailing argument reads as null rather than failing on the index, so len() with no
     * argument returns 0.
     */
    private static Object arg(Object[] a, int i) {
        return i < a.length ? a[i] : null;
    }

    /**
     * The builtin's name is passed along so that Values.num can name the function when it reports
     * a bad argument.
     */
    private static double num(Object[] a, int i, String fn) {
        return Values.num(arg(a, i), fn);
    }

    /** Install every builtin, plus the {@code math} map, into {@code into}. */
    /** The 009 kernel's call: random() now draws from each machine's own stream, so the given
     *  generator is not used. */
    public static void install(Map<String, Object> into, java.util.Random unused) {
        install(into);
    }

    /**
     * The order matters: the math map is filled last because it copies the bare builtins out of
     * into, so they must already be installed by then.
     */
    public static void install(Map<String, Object> into) {

        // --- conversions & inspection ---------------------------------------------------------

        fn(into, "str", (vm, a) -> {
            String s = Values.str(arg(a, 0));
            // The charge is taken on the converted text, so it scales with the length of the
            // output rather than the input.
            vm.charge(Cost.text(s.length()));
            return s;
        });
        fn(into, "num", (vm, a) -> {
            Object v = arg(a, 0);
            // Booleans map to 1 or 0 and text is parsed. Anything else, null included, gives null
            // instead of an error.
            if (v instanceof Double) {
                return v;
            }
            if (v instanceof Boolean b) {
                return b ? 1.0 : 0.0;
            }
            if (v instanceof String s) {
                return parseNumber(s);
            }
            return null;
        });
        fn(into, "int", (vm, a) -> {
            // Text is parsed first, then the cast to long truncates toward zero, so int("-3.7")
            // gives -3.0. The cast turns NaN into 0 and clamps huge values, so int("1e30") gives
            // 9.223372036854776E18.
            Object v = arg(a, 0) instanceof String s ? parseNumber(s) : arg(a, 0);
            if (v instanceof Double d) {
                return (double) (long) (double) d;
            }
            return null;
        });
        fn(into, "type", (vm, a) -> Values.typeName(arg(a, 0)));
        fn(into, "len", (vm, a) -> {
            Object v = arg(a, 0);
            // Null counts as length 0, and a range reports its size without materializing its
            // elements.
            return switch (v) {
                case null -> 0.0;
                case String s -> (double) s.length();
                case VList l -> (double) l.size();
                case VMap m -> (double) m.size();
                case VRange r -> (double) r.size();
                default -> throw new VoltException(
                        "len() needs text, a list or a map, got " + Values.describe(v), 0);
            };
        });

        // --- sequences -------------------------------------------------------------------------

        fn(into, "range", (vm, a) -> {
            if (a.length == 0) {
                throw new VoltException("range needs an end: range(10) or range(1, 10)", 0);
            }
            // With one argument it is the end and the start is 0, so range(10) gives start 0, end
            // 10, step 1. Negative steps pass through unchanged.
            double start = a.length >= 2 ? num(a, 0, "range") : 0;
            double end = a.length >= 2 ? num(a, 1, "range") : num(a, 0, "range");
            double step = a.length >= 3 ? num(a, 2, "range") : 1;
            if (step == 0) {
                throw new VoltException("range step cannot be 0", 0);
            }
            return new VRange(start, end, step);
        });
        // list() materializes, and is charged per element, unlike range(), which stays lazy.
        fn(into, "list", (vm, a) -> {
            Object v = arg(a, 0);
            VList out = new VList();
            switch (v) {
                case null -> {
                }
                case VList l -> out.addAll(l);
                case VRange r -> {
                    // The size limit is checked before the loop, so an oversized range fails
                    // before any element is added.
                    if (r.size() > 16384) {
                        throw new VoltException("range is too long to turn into a list", 0);
                    }
                    for (int i = 0; i < r.size(); i++) {
                        out.add(Double.valueOf(r.get(i)));
                    }
                }
                case VMap m -> out.addAll(m.keySet());
                case String s -> {
                    // checkGrow gets the full character count before any element is added, since
                    // each char becomes a one-character string.
                    out.checkGrow(s.length());
                    for (char c : s.toCharArray()) {
                        out.add(String.valueOf(c));
                    }
                }
                // A map yields its keys, and any other single value is wrapped into a one-element
                // list.
                default -> out.add(v);
            }
            // The charge is taken after the list is built, by its final element count.
            vm.charge(Cost.items(out.size()));
            return out;
        });
        fn(into, "keys", (vm, a) -> {
            // A non-map argument yields an empty list instead of an error, and the same holds for
            // values.
            VList out = arg(a, 0) instanceof VMap m ? new VList(m.keySet()) : new VList();
            vm.charge(Cost.items(out.size()));
            return out;
        });
        fn(into, "values", (vm, a) -> {
            VList out = arg(a, 0) instanceof VMap m ? new VList(m.values()) : new VList();
            vm.charge(Cost.items(out.size()));
            return out;
        });
        // The key is normalized through Values.key before lookup, and anything but a map gives
        // false.
        fn(into, "has", (vm, a) -> arg(a, 0) instanceof VMap m && m.containsKey(Values.key(arg(a, 1))));

        // --- math (bare) -----------------------------------------------------------------------

        fn(into, "abs", (vm, a) -> StrictMath.abs(num(a, 0, "abs")));
        fn(into, "floor", (vm, a) -> StrictMath.floor(num(a, 0, "floor")));
        fn(into, "ceil", (vm, a) -> StrictMath.ceil(num(a, 0, "ceil")));
        fn(into, "round", (vm, a) -> {
            double place = a.length > 1 ? num(a, 1, "round") : 0;
            // round(3.14159, 2) scales to 314.159, rounds to 314 and divides back to 3.14. A
            // negative place works too: round(1234, -2) goes 12.34, then 12, then 1200.0.
            double scale = StrictMath.pow(10, place);
            return StrictMath.round(num(a, 0, "round") * scale) / scale;
        });
        fn(into, "min", (vm, a) -> extreme(vm, a, true));
        fn(into, "max", (vm, a) -> extreme(vm, a, false));
        // The argument order is (x, lo, hi): clamp(15, 0, 10) gives min(10, 15) = 10, then max(0,
        // 10) = 10.
        fn(into, "clamp", (vm, a) -> StrictMath.max(num(a, 1, "clamp"),
                StrictMath.min(num(a, 2, "clamp"), num(a, 0, "clamp"))));
        fn(into, "sqrt", (vm, a) -> StrictMath.sqrt(num(a, 0, "sqrt")));
        fn(into, "random", (vm, a) -> {
            if (a.length == 0) {
                // With no arguments it returns a uniform double in [0, 1). With one argument n the
                // range is 1 to n.
                return vm.random().nextDouble();
            }
            double lo = a.length >= 2 ? num(a, 0, "random") : 1;
            double hi = a.length >= 2 ? num(a, 1, "random") : num(a, 0, "random");
            if (hi < lo) {
                throw new VoltException("random(a, b) needs a <= b", 0);
            }
            // For integer bounds, random(1, 6) computes floor(1 + r * (6 - 1 + 1)) = floor(1 +
            // 6r), which falls in 1 through 6.
            return StrictMath.floor(lo + vm.random().nextDouble()
                    * (StrictMath.floor(hi) - StrictMath.ceil(lo) + 1.0));
        });

        // --- characters & control --------------------------------------------------------------

        fn(into, "chr", (vm, a) -> String.valueOf((char) (int) num(a, 0, "chr")));
        fn(into, "ord", (vm, a) -> {
            String s = Values.text(arg(a, 0), "ord");
            // This gives the first UTF-16 code unit, and empty text gives null.
            return s.isEmpty() ? null : (double) s.charAt(0);
        });
        fn(into, "error", (vm, a) -> {
            Object v = arg(a, 0);
            // The raised value goes into the exception alongside its text form, so the original
            // value is kept.
            throw new VoltException(Values.str(v), 0, null, v);
        });
        fn(into, "assert", (vm, a) -> {
            if (!Values.truthy(arg(a, 0))) {
                String msg = a.length > 1 ? Values.str(a[1]) : "assertion failed";
                throw new VoltException(msg, 0);
            }
            // On success the tested value is returned, so assert can wrap an expression in place.
            return arg(a, 0);
        });

        // --- the REPL's door -------------------------------------------------------------------

        // eval compiles the text as REPL code, charging for its length, and hands the result to the
        // VM to call.
        fn(into, "eval", (vm, a) -> {
            String source = Values.text(arg(a, 0), "eval");
            // The charge is taken before compiling, so it applies even when compilation throws.
            vm.charge(Cost.compile(source.length()));
            Closure thunk = Volt.compileRepl(source, "eval");
            // The compiled thunk is handed back as a no-argument call request, so the VM itself
            // runs it.
            return new Vm.CallRequest(thunk, new Object[0], null);
        });

        // --- math (namespace) ------------------------------------------------------------------

        VMap math = new VMap();
        math.put("pi", Math.PI);
        math.put("e", Math.E);
        math.put("huge", Double.POSITIVE_INFINITY);
        method(math, "sin", (vm, a) -> StrictMath.sin(num(a, 0, "sin")));
        method(math, "cos", (vm, a) -> StrictMath.cos(num(a, 0, "cos")));
        method(math, "tan", (vm, a) -> StrictMath.tan(num(a, 0, "tan")));
        method(math, "atan2", (vm, a) -> StrictMath.atan2(num(a, 0, "atan2"), num(a, 1, "atan2")));
        method(math, "pow", (vm, a) -> StrictMath.pow(num(a, 0, "pow"), num(a, 1, "pow")));
        // With a second argument this is a change of base: log(8, 2) = ln 8 / ln 2 = 3.
        method(math, "log", (vm, a) -> a.length > 1
                ? StrictMath.log(num(a, 0, "log")) / StrictMath.log(num(a, 1, "log"))
                : StrictMath.log(num(a, 0, "log")));
        method(math, "exp", (vm, a) -> StrictMath.exp(num(a, 0, "exp")));
        // These are the same NativeFn objects as the globals, so they keep their bare names rather
        // than the math. prefix.
        for (String f : new String[]{"sqrt", "abs", "floor", "ceil", "round", "min", "max", "clamp", "random"}) {
            math.put(f, into.get(f));
        }
        into.put("math", math);
    }

    private static void fn(Map<String, Object> into, String name, NativeFn.Impl impl) {
        // Every builtin is marked PURE, and put replaces any entry already under that name.
        into.put(name, new NativeFn(name, NativeFn.Kind.PURE, impl));
    }

    private static void method(VMap math, String name, NativeFn.Impl impl) {
        // The math. prefix is only the function's display name. The entry goes into the math map
        // alone, not into the globals.
        math.put(name, new NativeFn("math." + name, NativeFn.Kind.PURE, impl));
    }

    private static Object extreme(Vm vm, Object[] a, boolean min) {
        Object[] items = a;
        // A single list argument is unpacked and charged per element. Otherwise the arguments
        // themselves are compared, so a lone non-list value is returned as is.
        if (a.length == 1 && a[0] instanceof VList l) {
            items = l.toArray();
            vm.charge(Cost.items(items.length));
        }
        if (items.length == 0) {
            return null;
        }
        Object best = items[0];
        for (int i = 1; i < items.length; i++) {
            int c = Values.compare(items[i], best, min ? "min" : "max");
            // The strict comparison keeps the earliest of tied items. For min(3, 1, 2), best goes
            // from 3 to 1 and stays there, since 2 is not less.
            if (min ? c < 0 : c > 0) {
                best = items[i];
            }
        }
        return best;
    }

    /**
     * Parses text as a number, returning null when it is not one. Hex with a {@code 0x} prefix is
     * accepted; binary is not, and neither are digit separators.
     */
    static Object parseNumber(String s) {
        String t = s.strip();
        if (t.isEmpty()) {
            return null;
        }
        try {
            if (t.startsWith("0x") || t.startsWith("0X")) {
                // A hex value that is not a valid signed long makes Long.parseLong throw, and the
                // catch turns that into null.
                return (double) Long.parseLong(t.substring(2), 16);
            }
            // The regex gates Double.parseDouble, which would otherwise accept forms such as
            // "NaN", "Infinity" or "1d". It admits "12", "12.", ".5" and "-2.5E-3".
            if (!t.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
                return null;
            }
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A fresh globals map with every builtin, including {@code math}. */
    public static Map<String, Object> core() {
        // A new map is built on every call, so changes a caller makes never reach another caller's
        // globals.
        Map<String, Object> out = new java.util.HashMap<>();
        install(out);
        return out;
    }
}
