// Stand-in for Minecraft's net.minecraft.world.phys.EntityHitResult: only what this project calls.
package net.minecraft.world.phys;

public class EntityHitResult extends HitResult {
    public EntityHitResult(net.minecraft.world.entity.Entity entity, Vec3 location) { super(location); this.entity = entity; }
    private final net.minecraft.world.entity.Entity entity;
    public EntityHitResult(net.minecraft.world.entity.Entity entity) { super(entity.position()); this.entity = entity; }
    public net.minecraft.world.entity.Entity getEntity() { return entity; }
    @Override public Type getType() { return Type.ENTITY; }
}
