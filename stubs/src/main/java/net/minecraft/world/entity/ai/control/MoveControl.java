// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl: only what this project calls.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
    protected final net.minecraft.world.entity.Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    private boolean waiting = true;
    public MoveControl(net.minecraft.world.entity.Mob mob) { this.mob = mob; }
    /**
     * No tick method here acts on this target, unlike Minecraft, where tick steers the mob toward
     * it.
     */
    public void setWantedPosition(double x, double y, double z, double speed) { this.wantedX = x; this.wantedY = y; this.wantedZ = z; this.speedModifier = speed; this.waiting = false; }
    public void setWait() { this.waiting = true; }
}
