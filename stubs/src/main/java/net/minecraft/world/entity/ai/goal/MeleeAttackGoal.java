// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.MeleeAttackGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class MeleeAttackGoal extends Goal {
    protected final net.minecraft.world.entity.PathfinderMob mob;
    public MeleeAttackGoal(net.minecraft.world.entity.PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) { this.mob = mob; setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    /**
     * This stub checks for a living target only, while Minecraft's also needs a path to the target
     * or attack reach.
     */
    @Override public boolean canUse() { return mob.getTarget() != null && mob.getTarget().isAlive(); }
}
