// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl: only what this project calls.
package net.minecraft.world.entity.ai.control;

public class SmoothSwimmingLookControl extends LookControl {
    public SmoothSwimmingLookControl(net.minecraft.world.entity.Mob mob, int maxYRotFromCenter) {
        super(mob);
    }
}
