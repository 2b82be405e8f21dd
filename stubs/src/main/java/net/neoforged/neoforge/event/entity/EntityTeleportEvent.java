// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityTeleportEvent: only what this project calls.
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent extends net.neoforged.neoforge.event.entity.EntityEvent implements net.neoforged.bus.api.ICancellableEvent {
    public static class TeleportCommand extends EntityTeleportEvent { public TeleportCommand(net.minecraft.world.entity.Entity entity, double x, double y, double z) { super(entity, x, y, z); } }
    public static class SpreadPlayersCommand extends EntityTeleportEvent { public SpreadPlayersCommand(net.minecraft.world.entity.Entity entity, double x, double y, double z) { super(entity, x, y, z); } }
    private double targetX;
    private double targetY;
    private double targetZ;
    public EntityTeleportEvent(net.minecraft.world.entity.Entity entity, double targetX, double targetY, double targetZ) { super(entity); this.targetX = targetX; this.targetY = targetY; this.targetZ = targetZ; }
    public EntityTeleportEvent(net.minecraft.world.entity.Entity entity, net.minecraft.world.level.Level level, double targetX, double targetY, double targetZ) { this(entity, targetX, targetY, targetZ); }
    public net.minecraft.world.phys.Vec3 getTarget() { return new net.minecraft.world.phys.Vec3(targetX, targetY, targetZ); }
    public EntityTeleportEvent(net.minecraft.world.entity.Entity entity) {
        super(entity);
    }

}
