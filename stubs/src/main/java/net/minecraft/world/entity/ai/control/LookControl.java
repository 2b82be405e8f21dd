// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl: only what this project calls.
package net.minecraft.world.entity.ai.control;

public class LookControl {
    protected final net.minecraft.world.entity.Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    public LookControl(net.minecraft.world.entity.Mob mob) { this.mob = mob; }
    public void setLookAt(double x, double y, double z) { this.wantedX = x; this.wantedY = y; this.wantedZ = z; }
    public void setLookAt(net.minecraft.world.entity.Entity entity) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ()); }
    /**
     * The two turn limits are ignored here, while Minecraft's LookControl keeps them as the most
     * the head may turn per tick.
     */
    public void setLookAt(net.minecraft.world.entity.Entity entity, float yMax, float xMax) { setLookAt(entity); }
}
