// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput: only what this project calls.
package net.minecraft.world.level.storage;

public class ValueOutput {
    public void putIntArray(String key, int[] value) { values.put(key, value.clone()); }
    /** A nested record written under {@code key}; reading it back gives a {@link ValueInput} over it. */
    public ValueOutput child(String key) { ValueOutput c = new ValueOutput(); values.put(key, c.values); return c; }
    /** A list of nested records written under {@code key}. */
    public ValueOutputList childrenList(String key) { ValueOutputList l = new ValueOutputList(); values.put(key, l.items); return l; }
    /** Records added one by one under one key. */
    public static final class ValueOutputList {
        final java.util.List<java.util.Map<String, Object>> items = new java.util.ArrayList<>();
        public ValueOutput addChild() { ValueOutput c = new ValueOutput(); items.add(c.values); return c; }
        public void discardLast() { if (!items.isEmpty()) items.removeLast(); }
    }
    public <T> void storeNullable(String key, com.mojang.serialization.Codec<T> codec, T value) { if (value != null) store(key, codec, value); }
    public void putBoolean(String key, boolean value) { values.put(key, value); }
    public void putDouble(String key, double value) { values.put(key, value); }
    /**
     * Stores the object itself, ignoring the codec; Minecraft encodes it with the codec.
     */
    public <T> void store(String key, com.mojang.serialization.Codec<T> codec, T value) { values.put(key, value); }
    /** What was written, by key. */
    protected final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    public java.util.Map<String, Object> values() { return values; }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putLong(String key, long value) { values.put(key, value); }
    public void putString(String key, String value) { values.put(key, value); }
    /** Drops what was written under a key. */
    public void discard(String key) { values.remove(key); }
}
