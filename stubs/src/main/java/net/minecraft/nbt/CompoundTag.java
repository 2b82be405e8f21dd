// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: only what this project calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * A map of named values (numbers, booleans, strings, UUIDs and nested compounds). Saved as a
 * small text form: {@code {key:1i,other:"text",inner:{...}}}.
 */
public class CompoundTag {
    /**
     * Gives the stored Java object (an Integer, String, Boolean, nested CompoundTag or whatever
     * putValue kept), where the game's get returns a Tag.
     */
    public Object get(String key) { return values.get(key); }
    /** Keeps a value a value output wrote (a nested record, a list of them, a codec's value) as it is. */
    public void putValue(String key, Object value) { values.put(key, value); }
    /**
     * Encodes a compound as one string in the text form toString writes, where the game's codec
     * turns it into the ops' own map structure.
     */
    public static final Codec<CompoundTag> CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(parse(text));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "bad compound: " + e.getMessage());
        }
    }, CompoundTag::toString);

    private final Map<String, Object> values = new LinkedHashMap<>();

    public CompoundTag() {
    }

    public void put(String key, CompoundTag tag) { values.put(key, tag); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putFloat(String key, float v) { values.put(key, v); }
    public void putDouble(String key, double v) { values.put(key, v); }
    public void putBoolean(String key, boolean v) { values.put(key, v); }
    public void putString(String key, String v) { values.put(key, v); }

    public boolean contains(String key) { return values.containsKey(key); }
    public void remove(String key) { values.remove(key); }
    public Set<String> keySet() { return values.keySet(); }
    public int size() { return values.size(); }
    public boolean isEmpty() { return values.isEmpty(); }

    private Optional<Number> number(String key) {
        Object v = values.get(key);
        if (v instanceof Number n) return Optional.of(n);
        if (v instanceof Boolean b) return Optional.of(b ? 1 : 0);
        return Optional.empty();
    }

    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }
    public Optional<Double> getDouble(String key) { return number(key).map(Number::doubleValue); }
    public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.intValue() != 0); }
    public Optional<String> getString(String key) {
        return values.get(key) instanceof String s ? Optional.of(s) : Optional.empty();
    }
    public Optional<CompoundTag> getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }
    public long getLongOr(String key, long fallback) { return getLong(key).orElse(fallback); }
    public float getFloatOr(String key, float fallback) { return getFloat(key).orElse(fallback); }
    public double getDoubleOr(String key, double fallback) { return getDouble(key).orElse(fallback); }
    public boolean getBooleanOr(String key, boolean fallback) { return getBoolean(key).orElse(fallback); }
    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        // Only nested compounds are copied; other values, such as the objects putValue keeps, are
        // shared with the original, where the game's copy copies every tag.
        values.forEach((k, v) -> out.values.put(k, v instanceof CompoundTag c ? c.copy() : v));
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first) out.append(',');
            first = false;
            out.append(quote(e.getKey())).append(':');
            Object v = e.getValue();
            if (v instanceof CompoundTag c) out.append(c);
            else if (v instanceof String s) out.append(quote(s));
            else if (v instanceof Boolean b) out.append(b ? "1b" : "0b");
            else if (v instanceof Integer i) out.append(i).append('i');
            else if (v instanceof Long l) out.append(l).append('L');
            else if (v instanceof Float f) out.append(f).append('f');
            else if (v instanceof Double d) out.append(d).append('d');
            else if (v instanceof Byte b) out.append(b).append('B');
            else if (v instanceof Short s) out.append(s).append('s');
        }
        return out.append('}').toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** Reads the text form {@link #toString()} writes. */
    public static CompoundTag parse(String text) {
        int[] at = {0};
        CompoundTag tag = readCompound(text, at);
        return tag;
    }

    private static CompoundTag readCompound(String s, int[] at) {
        expect(s, at, '{');
        CompoundTag tag = new CompoundTag();
        if (s.charAt(at[0]) == '}') { at[0]++; return tag; }
        while (true) {
            String key = readString(s, at);
            expect(s, at, ':');
            char c = s.charAt(at[0]);
            if (c == '{') tag.values.put(key, readCompound(s, at));
            else if (c == '"') tag.values.put(key, readString(s, at));
            else {
                int start = at[0];
                while (at[0] < s.length() && ",}".indexOf(s.charAt(at[0])) < 0) at[0]++;
                String num = s.substring(start, at[0]);
                char type = num.charAt(num.length() - 1);
                String body = num.substring(0, num.length() - 1);
                tag.values.put(key, switch (type) {
                    // A lowercase b reads back as a Boolean, true only for "1b", and an uppercase
                    // B as a Byte, where the game's SNBT reads both suffixes as a byte.
                    case 'b' -> (Object) Boolean.valueOf(body.equals("1"));
                    case 'i' -> Integer.parseInt(body);
                    case 'L' -> Long.parseLong(body);
                    case 'f' -> Float.parseFloat(body);
                    case 'd' -> Double.parseDouble(body);
                    case 'B' -> Byte.parseByte(body);
                    case 's' -> Short.parseShort(body);
                    default -> throw new IllegalArgumentException("unknown value " + num);
                });
            }
            char next = s.charAt(at[0]++);
            if (next == '}') return tag;
            if (next != ',') throw new IllegalArgumentException("expected , at " + (at[0] - 1));
        }
    }

    private static String readString(String s, int[] at) {
        expect(s, at, '"');
        StringBuilder out = new StringBuilder();
        while (s.charAt(at[0]) != '"') {
            char c = s.charAt(at[0]++);
            out.append(c == '\\' ? s.charAt(at[0]++) : c);
        }
        at[0]++;
        return out.toString();
    }

    private static void expect(String s, int[] at, char c) {
        if (s.charAt(at[0]) != c) throw new IllegalArgumentException("expected " + c + " at " + at[0]);
        at[0]++;
    }
}
