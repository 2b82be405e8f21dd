package com.melnevex.tech.volt;

import java.util.Collections;
import java.util.Locale;

/**
 * Methods callable with the obj.name() syntax, on text, lists, maps
 * and ranges.
 *
 * Time costs here are proportional to what is done (a join over 1000
 * items spends 250 steps), so m.upper().upper().upper() in a loop is
 * pushed into the budget.
 */
final class Methods {

    private Methods() {}

    /**
     * Entry point for obj.name(args). A null receiver fails at once. Ranges support only len and
     * list. Any other receiver type, or an unknown name, ends in the same "has no method" error.
     */
    static Object invoke(Vm vm, Object receiver, String name, Object[] args) {
        return switch (receiver) {
            case null -> throw new VoltException("cannot call ." + name + "() on null (nothing is there)", 0);
            case String s -> string(vm, s, name, args);
            case VList l -> list(vm, l, name, args);
            case VMap m -> map(m, name, args);
            case VRange r -> switch (name) {
                case "len" -> (double) r.size();
                case "list" -> {
                    // Ranges longer than 16384 items are refused. Otherwise the cost is one step
                    // per 8 items, so a full 16384-item range charges 2048.
                    if (r.size() > 16384)
                        throw new VoltException("range is too long to turn into a list", 0);
                    VList out = new VList();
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
     * Missing trailing arguments read as null, so callers can pass fewer arguments than a method
     * accepts.
     */
    private static Object arg(Object[] args, int i) { return i < args.length ? args[i] : null; }

    private static String textArg(Object[] args, int i, String what) {
        return Values.text(arg(args, i), what);
    }

    /**
     * Uses the fallback only when the argument is absent or null. Otherwise the number is floored
     * before the int cast, so 2.7 gives 2 and -0.5 gives -1. Java's cast then caps out-of-range
     * doubles at the int limits and turns NaN into 0.
     */
    private static int intArg(Object[] args, int i, int fallback, String what) {
        Object v = arg(args, i);
        return v == null ? fallback : (int) Math.floor(Values.num(v, what));
    }

    // repeat with a size check: times * length must stay within the limit
    static String repeat(String s, double times) {
        int n = (int) Math.max(0, Math.floor(times));
        if ((long) s.length() * n > 65536L)
            throw new VoltException("text is too long (limit 65536 characters)", 0);
        return s.repeat(n);
    }

    /**
     * Maps an index into 0..size inclusive, where size itself means "just past the end". For size
     * 5: -2 gives 3, -9 gives 0 (after -4 is clamped), and 12 gives 5.
     */
    private static int clampIndex(int i, int size) {
        if (i < 0) i += size; // negative indexes count from the end
        return Math.max(0, Math.min(size, i));
    }

    // ---- string ----

    private static Object string(Vm vm, String s, String name, Object[] args) {
        // Every string method pays one step per 32 characters before dispatch, even len; a
        // 100-character text costs 3.
        vm.charge(s.length() / 32);
        return switch (name) {
            case "len" -> (double) s.length();
            case "upper" -> s.toUpperCase(Locale.ROOT); // Locale.ROOT: Turkish-I is not special
            case "lower" -> s.toLowerCase(Locale.ROOT);
            case "trim" -> s.strip();
            case "split" -> {
                VList out = new VList();
                Object sep = arg(args, 0);
                if (sep == null) {
                    // With no separator the text is split on whitespace runs. It is stripped first
                    // so leading blanks give no empty first part. The isEmpty check catches the
                    // single "" that split returns for empty input, so "" gives an empty list.
                    for (String part : s.strip().split("\\s+"))
                        if (!part.isEmpty()) { out.checkGrow(1); out.add(part); }
                } else {
                    String d = Values.text(sep, "split");
                    if (d.isEmpty()) {
                        // An empty separator splits into single characters; room for all of them
                        // is reserved with one checkGrow.
                        out.checkGrow(s.length());
                        for (int i = 0; i < s.length(); i++) out.add(String.valueOf(s.charAt(i)));
                    } else {
                        // The separator is matched literally with indexOf, not as a regex, and
                        // empty parts are kept: "a,,b" split on "," gives ["a","","b"], and a
                        // trailing separator yields a trailing "".
                        int from = 0, at;
                        while (true) {
                            at = s.indexOf(d, from);
                            out.checkGrow(1);
                            if (at < 0) { out.add(s.substring(from)); break; }
                            out.add(s.substring(from, at));
                            from = at + d.length();
                        }
                    }
                }
                yield out;
            }
            case "lines" -> {
                VList out = new VList();
                // \R matches any line break, including \r\n, and the -1 limit keeps trailing empty
                // lines, so "a\n" gives ["a",""].
                for (String line : s.split("\\R", -1)) { out.checkGrow(1); out.add(line); }
                yield out;
            }
            // Items are UTF-16 chars, so a character outside the Basic Multilingual Plane becomes
            // two items.
            case "chars" -> {
                VList out = new VList();
                out.checkGrow(s.length());
                for (int i = 0; i < s.length(); i++) out.add(String.valueOf(s.charAt(i)));
                yield out;
            }
            // Returns -1 when the text is absent. The optional start index may be negative and is
            // clamped like other indexes.
            case "find" -> (double) s.indexOf(textArg(args, 0, "find"),
                    clampIndex(intArg(args, 1, 0, "find"), s.length()));
            case "sub" -> {
                // Both ends may be negative and the end defaults to the length: "hello".sub(1, -1)
                // clamps to 1..4 and gives "ell". Crossed or equal ends give "".
                int start = clampIndex(intArg(args, 0, 0, "sub"), s.length());
                int end = clampIndex(intArg(args, 1, s.length(), "sub"), s.length());
                yield end <= start ? "" : s.substring(start, end);
            }
            case "replace" -> {
                String from = textArg(args, 0, "replace");
                String to = Values.str(arg(args, 1));
                if (from.isEmpty()) yield s; // empty search text: the text stays unchanged
                // The result length is worked out from the matches first, so an oversized result
                // is rejected before it is built.
                long grown = s.length();
                // Counts the same non-overlapping matches String.replace will make. For a
                // 10-character text with 3 matches of "a" replaced by "xyz", grown = 10 + 3*2 =
                // 16.
                for (int at = s.indexOf(from); at >= 0; at = s.indexOf(from, at + from.length()))
                    grown += to.length() - from.length();
                if (grown > 65536) throw new VoltException("text is too long", 0);
                yield s.replace(from, to);
            }
            case "starts" -> s.startsWith(textArg(args, 0, "starts"));
            case "ends" -> s.endsWith(textArg(args, 0, "ends"));
            case "contains" -> s.contains(textArg(args, 0, "contains"));
            case "repeat" -> repeat(s, Values.num(arg(args, 0), "repeat"));
            case "pad" -> {
                int width = intArg(args, 0, 0, "pad");
                String fill = arg(args, 1) == null ? " " : textArg(args, 1, "pad");
                // The sign of width picks the side: positive pads on the right, negative on the
                // left. The fill is cycled and cut to fit: "ab".pad(5, "xy") needs 3, repeats "xy"
                // twice to "xyxy", cuts it to "xyx" and gives "abxyx"; pad(-5, "xy") gives
                // "xyxab".
                if (width > 65536 || width < -65536) throw new VoltException("pad width is too large", 0);
                if (fill.isEmpty() || s.length() >= Math.abs(width)) yield s;
                int need = Math.abs(width) - s.length();
                String padding = fill.repeat((need + fill.length() - 1) / fill.length())
                        .substring(0, need);
                yield width >= 0 ? s + padding : padding + s;
            }
            case "code" -> {
                int i = clampIndex(intArg(args, 0, 0, "code"), s.length());
                // Returns the UTF-16 code at the clamped index, or null past the end, which
                // includes any index on an empty text.
                yield i >= s.length() ? null : (double) (int) s.charAt(i);
            }
            case "num" -> Stdlib.parseNumber(s);
            case "str" -> s;
            default -> throw unknown(s, name);
        };
    }

    // ---- lists ----

    private static Object list(Vm vm, VList l, String name, Object[] args) {
        return switch (name) {
            case "len" -> (double) l.size();
            case "push" -> {
                // Accepts any number of arguments and appends them in order after one checkGrow
                // for the whole batch.
                l.checkGrow(args.length);
                for (Object v : args) l.add(v);
                yield l;
            }
            // pop, first and last return null on an empty list instead of failing.
            case "pop" -> l.isEmpty() ? null : l.removeLast();
            case "first" -> l.isEmpty() ? null : l.getFirst();
            case "last" -> l.isEmpty() ? null : l.getLast();
            case "insert" -> {
                l.checkGrow(1);
                // The position is clamped, so an index equal to the size (or larger) appends. A
                // missing value argument inserts null.
                l.add(clampIndex(intArg(args, 0, 0, "insert"), l.size()), arg(args, 1));
                yield l;
            }
            case "remove" -> {
                // Defaults to -1, meaning the last item. Unlike insert, an out-of-range index is
                // not clamped: on a 3-item list, -1 removes index 2, while -4 becomes -1 and
                // returns null with nothing removed.
                int i = intArg(args, 0, -1, "remove");
                if (i < 0) i += l.size();
                yield i < 0 || i >= l.size() ? null : l.remove(i);
            }
            case "contains" -> index(l, arg(args, 0)) >= 0; // linear, equality by value
            case "index" -> (double) index(l, arg(args, 0));
            case "join" -> {
                // The length is checked after each append, so an oversized join stops early. The
                // cost is charged afterwards at one step per 4 items.
                String sep = arg(args, 0) == null ? "" : textArg(args, 0, "join");
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < l.size(); i++) {
                    if (i > 0) out.append(sep);
                    out.append(Values.str(l.get(i)));
                    if (out.length() > 65536) throw new VoltException("joined text is too long", 0);
                }
                vm.charge(l.size() / 4);
                yield out.toString();
            }
            case "slice" -> {
                int start = clampIndex(intArg(args, 0, 0, "slice"), l.size());
                int end = clampIndex(intArg(args, 1, l.size(), "slice"), l.size());
                // Same index rules as sub: slice(1, -1) on [a,b,c,d] gives [b,c]. The result is a
                // new VList built from the subList view.
                yield end <= start ? new VList() : new VList(l.subList(start, end));
            }
            case "sort" -> {
                // one step per item is charged before sorting
                vm.charge(l.size());
                l.sort((x, y) -> Values.compare(x, y, "sort"));
                yield l;
            }
            case "reverse" -> { Collections.reverse(l); yield l; }
            case "copy" -> new VList(l);
            case "clear" -> { l.clear(); yield l; }
            case "extend" -> {
                // Anything other than a list argument, including a missing one, is rejected.
                if (!(arg(args, 0) instanceof VList other)) throw new VoltException("extend needs a list", 0);
                l.checkGrow(other.size());
                l.addAll(other);
                yield l;
            }
            default -> throw unknown(l, name);
        };
    }

    /**
     * Linear scan using Values.equal; returns the first matching index, or -1.
     */
    private static int index(VList l, Object v) {
        for (int i = 0; i < l.size(); i++) if (Values.equal(l.get(i), v)) return i;
        return -1;
    }

    // ---- maps ----

    private static Object map(VMap m, String name, Object[] args) {
        return switch (name) {
            case "len" -> (double) m.size();
            // keys and values each build a new VList from the map's current contents, in the map's
            // own iteration order.
            case "keys" -> new VList(m.keySet());
            case "values" -> new VList(m.values());
            // Keys pass through Values.key here and in get and remove, so all three look up the
            // same normalized key.
            case "has" -> m.containsKey(Values.key(arg(args, 0)));
            case "get" -> {
                Object key = Values.key(arg(args, 0));
                // containsKey separates a key stored with null from an absent key; only an absent
                // key returns the optional second argument, and null if that is missing too.
                yield m.containsKey(key) ? m.get(key) : arg(args, 1);
            }
            // Returns the removed value, or null if the key was absent.
            case "remove" -> m.remove(Values.key(arg(args, 0)));
            // A shallow copy: nested lists and maps are shared between the two maps.
            case "copy" -> { VMap out = new VMap(); out.putAll(m); yield out; }
            case "clear" -> { m.clear(); yield m; }
            default -> throw unknown(m, name);
        };
    }
}
