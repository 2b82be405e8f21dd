// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomStrollGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class RandomStrollGoal extends Goal {
    public RandomStrollGoal(net.minecraft.world.entity.PathfinderMob mob, double speed) {
        setFlags(java.util.EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Never starts in this stub, unlike the game.
        return false;
    }
}
