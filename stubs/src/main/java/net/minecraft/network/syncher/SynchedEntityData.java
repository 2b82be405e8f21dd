// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: only what this project calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();
    private final java.util.Map<EntityDataAccessor<?>, Object> values = new java.util.HashMap<>();
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) { return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer); }
    @SuppressWarnings("unchecked") public <T> T get(EntityDataAccessor<T> accessor) { return values.containsKey(accessor) ? (T) values.get(accessor) : accessor.serializer().defaultValue(); }
    public <T> void set(EntityDataAccessor<T> accessor, T value) { values.put(accessor, value); }
    public static class Builder { private final SynchedEntityData data; public Builder(SynchedEntityData data) { this.data = data; } public <T> Builder define(EntityDataAccessor<T> accessor, T value) { data.values.put(accessor, value); return this; } public SynchedEntityData build() { return data; } }
}
