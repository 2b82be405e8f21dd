// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: only what this project calls.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    protected final net.minecraft.world.entity.Mob mob;
    protected final net.minecraft.world.level.Level level;
    private net.minecraft.world.phys.Vec3 target;
    private boolean canFloat;
    private boolean canOpenDoors;
    /** The path being followed: one straight leg to the target, or null with none. */
    public net.minecraft.world.level.pathfinder.Path getPath() {
        if (target == null) return null;
        return new net.minecraft.world.level.pathfinder.Path(1 + (int) Math.ceil(mob.position().distanceTo(target)));
    }
    public PathNavigation(net.minecraft.world.entity.Mob mob, net.minecraft.world.level.Level level) { this.mob = mob; this.level = level; }
    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(x, y, z, 1, speed); }
    /**
     * This always returns true and ignores accuracy and speed, while Minecraft's returns false
     * when no path is found.
     */
    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { this.target = new net.minecraft.world.phys.Vec3(x, y, z); return true; }
    public boolean moveTo(net.minecraft.world.entity.Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }
    public void stop() { target = null; }
    /**
     * This stays false until stop, because nothing here moves the mob along to the target.
     */
    public boolean isDone() { return target == null; }
    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
    public void setCanOpenDoors(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }
}
