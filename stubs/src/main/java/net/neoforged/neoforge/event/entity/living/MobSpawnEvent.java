// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.MobSpawnEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class MobSpawnEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
    public net.minecraft.world.level.ServerLevelAccessor getLevel() { return (net.minecraft.world.level.ServerLevelAccessor) getEntity().level(); }
    public double getX() { return getEntity().getX(); }
    public double getY() { return getEntity().getY(); }
    public double getZ() { return getEntity().getZ(); }
    /**
     * Always NATURAL here, whatever the spawn; NeoForge reports the actual reason.
     */
    public net.minecraft.world.entity.EntitySpawnReason getSpawnType() { return net.minecraft.world.entity.EntitySpawnReason.NATURAL; }
    public static class PositionCheck extends MobSpawnEvent { public enum Result { SUCCEED, DEFAULT, FAIL } private Result result = Result.DEFAULT; public PositionCheck(net.minecraft.world.entity.Entity entity) { super(entity); } public Result getResult() { return result; } public void setResult(Result result) { this.result = result; } }
    public MobSpawnEvent(net.minecraft.world.entity.Entity entity) {
        super(entity);
    }

}
