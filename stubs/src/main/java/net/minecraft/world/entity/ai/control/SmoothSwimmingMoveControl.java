// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl: only what this project calls.
package net.minecraft.world.entity.ai.control;

public class SmoothSwimmingMoveControl extends MoveControl {
    public SmoothSwimmingMoveControl(net.minecraft.world.entity.Mob mob, int maxTurnX, int maxTurnY, float inWaterSpeedModifier, float outsideWaterSpeedModifier, boolean applyGravity) {
        // All tuning arguments are ignored here.
        super(mob);
    }
}
