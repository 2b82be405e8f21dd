// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput: only what this project calls.
package net.minecraft.world.level.storage;

public class ValueInput {
    public java.util.Optional<int[]> getIntArray(String key) { return values.get(key) instanceof int[] a ? java.util.Optional.of(a.clone()) : java.util.Optional.empty(); }
    /** The nested record under {@code key}, if one was written. */
    @SuppressWarnings("unchecked")
    public java.util.Optional<ValueInput> child(String key) { return values.get(key) instanceof java.util.Map<?, ?> m ? java.util.Optional.of(new ValueInput((java.util.Map<String, Object>) m)) : java.util.Optional.empty(); }
    /** The nested records written as a list under {@code key}; empty when there are none. */
    @SuppressWarnings("unchecked")
    public java.util.List<ValueInput> childrenListOrEmpty(String key) {
        java.util.List<ValueInput> out = new java.util.ArrayList<>();
        if (values.get(key) instanceof java.util.List<?> l) for (Object o : l) if (o instanceof java.util.Map<?, ?> m) out.add(new ValueInput((java.util.Map<String, Object>) m));
        return out;
    }
    public java.util.Optional<String> getString(String key) { return values.get(key) instanceof String s ? java.util.Optional.of(s) : java.util.Optional.empty(); }
    public boolean getBooleanOr(String key, boolean fallback) { return values.get(key) instanceof Boolean b ? b : fallback; }
    public double getDoubleOr(String key, double fallback) { return values.get(key) instanceof Number n ? n.doubleValue() : fallback; }
    /**
     * The codec is ignored and the stored object is cast as is; Minecraft decodes it with the
     * codec and gives empty when that fails.
     */
    @SuppressWarnings("unchecked") public <T> java.util.Optional<T> read(String key, com.mojang.serialization.Codec<T> codec) { return java.util.Optional.ofNullable((T) values.get(key)); }
    /** What can be read, by key. */
    protected final java.util.Map<String, Object> values;

    public java.util.Map<String, Object> values() { return values; }
    public ValueInput() { this(new java.util.LinkedHashMap<>()); }
    public ValueInput(java.util.Map<String, Object> values) { this.values = values; }

    public int getIntOr(String key, int fallback) { return values.get(key) instanceof Number n ? n.intValue() : fallback; }
    public long getLongOr(String key, long fallback) { return values.get(key) instanceof Number n ? n.longValue() : fallback; }
    public String getStringOr(String key, String fallback) { return values.get(key) instanceof String s ? s : fallback; }
}
