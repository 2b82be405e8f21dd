// Stand-in for Minecraft's net.minecraft.core.component.DataComponentMap: only what this project calls.
package net.minecraft.core.component;

/** A read-only map of data components. */
public class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(java.util.Map.of());
    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { Object v = values.get(type); return v == null ? fallback : (T) v; }
    public static Builder builder() { return new Builder(); }
    public static final class Builder {
        private final java.util.Map<DataComponentType<?>, Object> values = new java.util.HashMap<>();
        public Builder addAll(DataComponentMap map) { values.putAll(map.values); return this; }
        public <T> Builder set(DataComponentType<T> type, T value) { if (value == null) values.remove(type); else values.put(type, value); return this; }
        public DataComponentMap build() { return new DataComponentMap(java.util.Map.copyOf(values)); }
    }
    private final java.util.Map<DataComponentType<?>, Object> values;

    public DataComponentMap(java.util.Map<DataComponentType<?>, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return values.containsKey(type);
    }
}
