// Stand-in for Minecraft's net.minecraft.world.entity.EntityReference: only what this project calls.
package net.minecraft.world.entity;

public class EntityReference<T> {
    private final java.util.UUID uuid;

    public EntityReference(java.util.UUID uuid) {
        this.uuid = uuid;
    }

    public static <T> EntityReference<T> of(java.util.UUID uuid) {
        return new EntityReference<>(uuid);
    }

    public java.util.UUID getUUID() {
        return uuid;
    }
}
