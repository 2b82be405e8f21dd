/*
 * Dispatches a method call on a built-in value by the receiver's runtime kind: text, list, map or
 * range, with everything else reported as having no such method. Missing arguments read as null,
 * so optional parameters fall back to defaults. Work that grows with the data charges VM fuel,
 * usually through Cost. Lists are grown only after checkGrow, and text results are capped at
 * Cost.MAX_COPY characters. Mutating list and map methods return the receiver, so calls can be
 * chained.
 */
package com.melnevex.tech.volt;

import java.util.Collections;
import java.util.Locale;

/**
 * Methods on the built-in value kinds: text, lists, maps and ranges. Calls
 * that touch a lot of data charge VM fuel in proportion to it.
 */
final class Methods {
    private Methods() {
    }

    /** Dispatch a method call on the receiver's kind. */
    static Object invoke(Vm vm, Object receiver, String name, Object[] a) {
        // A pattern switch without a null case would throw NullPointerException on a null
        // receiver, so null gets its own readable error.
        return switch (receiver) {
            case null -> throw new VoltException(
                "cannot call ." + name + "() on null (nothing is there)", 0);
            case String s -> string(vm, s, name, a);
            case VList l -> list(vm, l, name, a);
            case VMap m -> map(vm, m, name, a);
            // Ranges support only len and list; every other name falls through to the
            // unknown-method error.
            case VRange r -> switch (name) {
                case "len" -> (double) r.size();
                case "list" -> {
                    // Turning a range into a list is capped at 16384 items and charged one unit
                    // per 8 items, so a 1000-item range costs 125.
                    if (r.size() > 16384) {
                        throw new VoltException("range is too long to turn into a list", 0);
                    }
                    var out = new VList();
                    for (int i = 0; i < r.size(); i++) out.add(r.get(i));
                    vm.charge(r.size() / 8);
                    yield out;
                }
                default -> throw unknown(receiver, name);
            };
            default -> throw unknown(receiver, name);
        };
    }

    private static VoltException unknown(Object receiver, String name) {
        return new VoltException(Values.typeName(receiver) + " has no method ." + name + "()", 0);
    }

    /**
     * Reading past the supplied arguments yields null rather than an index error, which is what
     * lets the callers below apply their defaults.
     */
    private static Object arg(Object[] a, int i) {
        return i < a.length ? a[i] : null;
    }

    private static String textArg(Object[] a, int i, String what) {
        return Values.text(arg(a, i), what);
    }

    /**
     * The number is floored, so 2.7 gives 2 and -0.5 gives -1.
     */
    private static int intArg(Object[] a, int i, int fallback, String what) {
        Object v = arg(a, i);
        return v == null ? fallback : (int) Math.floor(Values.num(v, what));
    }

    /** Repeats text, capped at Cost.MAX_COPY characters. */
    static String repeat(String s, double times) {
        // Fractional counts are floored and negative counts become zero. The product is taken as a
        // long so it cannot overflow: ten characters repeated 7000 times is 70000, which exceeds
        // the limit and throws.
        int n = (int) Math.max(0, Math.floor(times));
        if ((long) s.length() * n > Cost.MAX_COPY) {
            throw new VoltException("text is too long (limit " + Cost.MAX_COPY + " characters)", 0);
        }
        return s.repeat(n);
    }

    /** clamp a possibly negative index the way slices and sub accept them */
    private static int clampIndex(int i, int size) {
        // The result always lies in 0..size. With size 5, -1 becomes 4, -9 becomes 0 and 9 becomes
        // 5.
        if (i < 0) i += size;
        return Math.max(0, Math.min(size, i));
    }

    private static Object string(Vm vm, String s, String name, Object[] a) {
        // This charge runs before dispatch, so every text method pays one unit per 32 characters,
        // even len; a 100-character string costs 3.
        vm.charge(s.length() / 32);
        return switch (name) {
            case "len" -> (double) s.length();
            case "upper" -> s.toUpperCase(Locale.ROOT);
            case "lower" -> s.toLowerCase(Locale.ROOT);
            case "trim" -> s.strip();
            case "split" -> {
                var out = new VList();
                Object sep = arg(a, 0);
                if (sep == null) {
                    // With no separator, runs of whitespace split the stripped text. The emptiness
                    // check drops the single empty piece an empty or blank string would give.
                    for (String part : s.strip().split("\\s+")) {
                        if (!part.isEmpty()) {
                            out.checkGrow(1);
                            out.add(part);
                        }
                    }
                } else {
                    String d = Values.text(sep, "split");
                    // An empty separator splits into single characters, and the whole count is
                    // checked for growth up front.
                    if (d.isEmpty()) {
                        out.checkGrow(s.length());
                        for (int i = 0; i < s.length(); i++) out.add(String.valueOf(s.charAt(i)));
                    } else {
                        // The separator is literal, not a regular expression, and empty pieces are
                        // kept: "a,,b" split on "," gives "a", "", "b", and a trailing separator
                        // gives a trailing "".
                        int from = 0;
                        while (true) {
                            int at = s.indexOf(d, from);
                            out.checkGrow(1);
                            if (at < 0) {
                                out.add(s.substring(from));
                                break;
                            }
                            out.add(s.substring(from, at));
                            from = at + d.length();
                        }
                    }
                }
                vm.charge(out.size());
                yield out;
            }
            case "lines" -> {
                var out = new VList();
                // \R matches any line break, including \r\n, and the -1 limit keeps a trailing
                // empty line, so "a\n" gives "a" and "".
                for (String line : s.split("\\R", -1)) {
                    out.checkGrow(1);
                    out.add(line);
                }
                vm.charge(out.size());
                yield out;
            }
            case "chars" -> {
                var out = new VList();
                out.checkGrow(s.length());
                for (int i = 0; i < s.length(); i++) out.add(String.valueOf(s.charAt(i)));
                vm.charge(out.size());
                yield out;
            }
            case "find" -> (double) s.indexOf(textArg(a, 0, "find"), clampIndex(intArg(a, 1, 0, "find"), s.length()));
            case "sub" -> {
                // Both bounds accept negative indices counted from the end, and end defaults to
                // the length. "hello".sub(-3) clamps to 2..5 and gives "llo".
                int start = clampIndex(intArg(a, 0, 0, "sub"), s.length());
                int end = clampIndex(intArg(a, 1, s.length(), "sub"), s.length());
                yield end <= start ? "" : s.substring(start, end);
            }
            case "replace" -> {
                String from = textArg(a, 0, "replace");
                String to = Values.str(arg(a, 1));
                // An empty pattern returns the text unchanged. The counting loop below advances by
                // the pattern length, so it would never move past an empty pattern.
                if (from.isEmpty()) yield s;
                // The final length is predicted from the non-overlapping matches before any text
                // is built. Replacing "a" with "bb" in "aaa" finds three matches and predicts 3 +
                // 3 = 6.
                long grown = s.length();
                for (int at = s.indexOf(from); at >= 0; at = s.indexOf(from, at + from.length())) {
                    grown += to.length() - from.length();
                }
                if (grown > Cost.MAX_COPY) {
                    throw new VoltException("text is too long", 0);
                }
                String out = s.replace(from, to);
                vm.charge(Cost.text(out.length()));
                yield out;
            }
            case "starts" -> s.startsWith(textArg(a, 0, "starts"));
            case "ends" -> s.endsWith(textArg(a, 0, "ends"));
            case "contains" -> s.contains(textArg(a, 0, "contains"));
            case "repeat" -> {
                String out = repeat(s, Values.num(arg(a, 0), "repeat"));
                vm.charge(Cost.text(out.length()));
                yield out;
            }
            case "pad" -> {
                int width = intArg(a, 0, 0, "pad");
                String fill = arg(a, 1) == null ? " " : textArg(a, 1, "pad");
                // A positive width pads on the right and a negative width pads on the left. The
                // absolute value is taken as a long so the smallest int cannot overflow.
                // "7".pad(-3, "0") gives "007", and "ab".pad(5, "xy") gives "abxyx".
                long target = Math.abs((long) width);
                if (target > Cost.MAX_COPY) throw new VoltException("pad width is too large", 0);
                if (fill.isEmpty() || s.length() >= target) yield s;
                int missing = (int) target - s.length();
                String padding = fill.repeat((missing + fill.length() - 1) / fill.length())
                    .substring(0, missing);
                yield width >= 0 ? s + padding : padding + s;
            }
            case "code" -> {
                // Returns the UTF-16 code unit as a number, or null when the index lands at or
                // past the end, which covers every index on empty text.
                int i = clampIndex(intArg(a, 0, 0, "code"), s.length());
                yield i >= s.length() ? null : (double) s.charAt(i);
            }
            case "num" -> Stdlib.parseNumber(s);
            case "str" -> s;
            default -> throw unknown(s, name);
        };
    }

    private static Object list(Vm vm, VList l, String name, Object[] a) {
        return switch (name) {
            case "len" -> (double) l.size();
            case "push" -> {
                // All arguments are appended in order, after checking that the list may grow by
                // their count.
                l.checkGrow(a.length);
                for (Object v : a) l.add(v);
                yield l;
            }
            // pop, first and last return null on an empty list instead of failing.
            case "pop" -> l.isEmpty() ? null : l.removeLast();
            case "first" -> l.isEmpty() ? null : l.getFirst();
            case "last" -> l.isEmpty() ? null : l.getLast();
            case "insert" -> {
                l.checkGrow(1);
                // An index past the end appends. The charge covers the items that shift right:
                // inserting at 0 in a 40-item list charges 10.
                int at = clampIndex(intArg(a, 0, 0, "insert"), l.size());
                vm.charge(Cost.items(l.size() - at));
                l.add(at, arg(a, 1));
                yield l;
            }
            case "remove" -> {
                // With no index, the last item is removed. Negative indices count from the end,
                // and an index still out of range yields null without a charge.
                int i = intArg(a, 0, -1, "remove");
                if (i < 0) i += l.size();
                if (i < 0 || i >= l.size()) yield null;
                vm.charge(Cost.items(l.size() - i));
                yield l.remove(i);
            }
            case "contains" -> index(vm, l, arg(a, 0)) >= 0;
            case "index" -> (double) index(vm, l, arg(a, 0));
            case "join" -> {
                // The separator defaults to empty. The length is checked after each item, so an
                // oversized join stops as soon as it passes the limit.
                String sep = arg(a, 0) == null ? "" : textArg(a, 0, "join");
                var out = new StringBuilder();
                for (int i = 0; i < l.size(); i++) {
                    if (i > 0) out.append(sep);
                    out.append(Values.str(l.get(i)));
                    if (out.length() > Cost.MAX_COPY) {
                        throw new VoltException("joined text is too long", 0);
                    }
                }
                vm.charge(l.size() / 4);
                yield out.toString();
            }
            case "slice" -> {
                int start = clampIndex(intArg(a, 0, 0, "slice"), l.size());
                int end = clampIndex(intArg(a, 1, l.size(), "slice"), l.size());
                // The charge is for the number of items in the slice, and an empty or inverted
                // range returns a new empty list.
                vm.charge(Cost.items(Math.max(0, end - start)));
                yield end <= start ? new VList() : new VList(l.subList(start, end));
            }
            case "sort" -> {
                // Sorting happens in place and charges one unit per item.
                vm.charge(l.size());
                l.sort((x, y) -> Values.compare(x, y, "sort"));
                yield l;
            }
            case "reverse" -> {
                vm.charge(Cost.items(l.size()));
                Collections.reverse(l);
                yield l;
            }
            case "copy" -> {
                vm.charge(Cost.items(l.size()));
                yield new VList(l);
            }
            case "clear" -> {
                l.clear();
                yield l;
            }
            case "extend" -> {
                if (!(arg(a, 0) instanceof VList other)) {
                    throw new VoltException("extend needs a list", 0);
                }
                l.checkGrow(other.size());
                vm.charge(Cost.items(other.size()));
                l.addAll(other);
                yield l;
            }
            default -> throw unknown(l, name);
        };
    }

    /** Linear scan by value equality, charging for the items scanned. */
    private static int index(Vm vm, VList l, Object v) {
        // Only the scanned part is charged: a match at index 40 charges 10, while a miss charges
        // for the whole list.
        for (int i = 0; i < l.size(); i++) {
            if (Values.equal(l.get(i), v)) {
                vm.charge(Cost.items(i));
                return i;
            }
        }
        vm.charge(Cost.items(l.size()));
        return -1;
    }

    private static Object map(Vm vm, VMap m, String name, Object[] a) {
        return switch (name) {
            case "len" -> (double) m.size();
            case "keys" -> {
                vm.charge(Cost.items(m.size()));
                yield new VList(m.keySet());
            }
            case "values" -> {
                vm.charge(Cost.items(m.size()));
                yield new VList(m.values());
            }
            // The argument passes through Values.key before lookup, just as it does in get and
            // remove.
            case "has" -> m.containsKey(Values.key(arg(a, 0)));
            case "get" -> {
                Object key = Values.key(arg(a, 0));
                // containsKey is used so that a key stored with a null value returns null rather
                // than the default. A missing key returns the second argument, or null if there is
                // none.
                yield m.containsKey(key) ? m.get(key) : arg(a, 1);
            }
            case "remove" -> m.remove(Values.key(arg(a, 0)));
            case "copy" -> {
                vm.charge(Cost.items(m.size()));
                var out = new VMap();
                // The copy is shallow: the new map holds the same value references as the
                // original.
                out.putAll(m);
                yield out;
            }
            case "clear" -> {
                m.clear();
                yield m;
            }
            default -> throw unknown(m, name);
        };
    }
}
