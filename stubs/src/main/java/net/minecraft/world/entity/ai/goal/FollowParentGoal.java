// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FollowParentGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class FollowParentGoal extends Goal {
    public FollowParentGoal(net.minecraft.world.entity.animal.Animal animal, double speed) {
    }

    @Override
    public boolean canUse() {
        // Never starts in this stub, unlike the game.
        return false;
    }
}
