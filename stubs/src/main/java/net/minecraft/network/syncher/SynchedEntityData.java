// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: only what this project calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    /** Every value set away from its default, as sent to clients; null when there is none. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public java.util.List<DataValue<?>> getNonDefaultValues() {
        java.util.List<DataValue<?>> out = new java.util.ArrayList<>();
        for (java.util.Map.Entry<EntityDataAccessor<?>, Object> entry : values.entrySet()) {
            EntityDataAccessor accessor = entry.getKey();
            // This compares with the serializer's default, not, as Minecraft does, with the value
            // defined for the entity when its data was built.
            if (!java.util.Objects.equals(entry.getValue(), accessor.serializer().defaultValue())) {
                out.add(new DataValue(accessor.id(), accessor.serializer(), entry.getValue()));
            }
        }
        out.sort(java.util.Comparator.comparingInt(DataValue::id));
        return out.isEmpty() ? null : out;
    }
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) { }
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();
    private final java.util.Map<EntityDataAccessor<?>, Object> values = new java.util.HashMap<>();
    /**
     * One global counter, unlike Minecraft, which numbers ids per entity class.
     */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) { return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer); }
    @SuppressWarnings("unchecked") public <T> T get(EntityDataAccessor<T> accessor) { return values.containsKey(accessor) ? (T) values.get(accessor) : accessor.serializer().defaultValue(); }
    public <T> void set(EntityDataAccessor<T> accessor, T value) { values.put(accessor, value); }
    public static class Builder { private final SynchedEntityData data; public Builder(SynchedEntityData data) { this.data = data; } public <T> Builder define(EntityDataAccessor<T> accessor, T value) { data.values.put(accessor, value); return this; } public SynchedEntityData build() { return data; } }
}
