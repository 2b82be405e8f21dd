// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(net.minecraft.world.entity.PathfinderMob mob, double speed) {
        // No water check here, unlike Minecraft's, which prefers land spots.
        super(mob, speed);
    }
}
