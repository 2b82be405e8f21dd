// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomFlyingGoal extends WaterAvoidingRandomStrollGoal {
    public WaterAvoidingRandomFlyingGoal(net.minecraft.world.entity.PathfinderMob mob, double speed) {
        // Picks spots as the stroll goal does; Minecraft's picks spots in the air, for flyers.
        super(mob, speed);
    }
}
