// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor: only what this project calls.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;
    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) { this.id = id; this.serializer = serializer; }
    public int id() { return id; }
    public EntityDataSerializer<T> serializer() { return serializer; }
}
