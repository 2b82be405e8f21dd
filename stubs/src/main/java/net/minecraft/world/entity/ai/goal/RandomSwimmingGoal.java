// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomSwimmingGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class RandomSwimmingGoal extends RandomStrollGoal {
    public RandomSwimmingGoal(net.minecraft.world.entity.PathfinderMob mob, double speed, int interval) {
        // The interval is dropped here; Minecraft's passes it on to set how often a new spot is
        // picked.
        super(mob, speed);
    }
}
