// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput: only what this project calls.
package net.minecraft.world.level.storage;

public class ValueOutput {
    public <T> void storeNullable(String key, com.mojang.serialization.Codec<T> codec, T value) { if (value != null) store(key, codec, value); }
    public void putBoolean(String key, boolean value) { values.put(key, value); }
    public void putFloat(String key, float value) { values.put(key, value); }
    public void putDouble(String key, double value) { values.put(key, value); }
    public <T> void store(String key, com.mojang.serialization.Codec<T> codec, T value) { values.put(key, value); }
    /** What was written, by key. */
    protected final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    public java.util.Map<String, Object> values() { return values; }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putLong(String key, long value) { values.put(key, value); }
    public void putString(String key, String value) { values.put(key, value); }
}
