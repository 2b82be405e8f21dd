// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomLookAroundGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal extends Goal {
    public RandomLookAroundGoal(net.minecraft.world.entity.Mob mob) { setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    /**
     * Never starts in this stub, unlike the game.
     */
    @Override public boolean canUse() { return false; }
}
