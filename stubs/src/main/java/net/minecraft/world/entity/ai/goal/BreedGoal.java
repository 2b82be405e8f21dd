// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.BreedGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class BreedGoal extends Goal {
    public BreedGoal(net.minecraft.world.entity.animal.Animal animal, double speed) {
        setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Never starts in this stub, unlike the game.
        return false;
    }
}
