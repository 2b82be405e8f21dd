// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.LeapAtTargetGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class LeapAtTargetGoal extends Goal {
    private final net.minecraft.world.entity.Mob mob;
    public LeapAtTargetGoal(net.minecraft.world.entity.Mob mob, float yd) { this.mob = mob; setFlags(java.util.EnumSet.of(Flag.JUMP, Flag.MOVE)); }
    /**
     * Never starts in this stub, unlike the game.
     */
    @Override public boolean canUse() { return false; }
}
