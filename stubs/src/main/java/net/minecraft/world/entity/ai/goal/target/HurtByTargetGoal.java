// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal.target;

public class HurtByTargetGoal extends TargetGoal {
    public HurtByTargetGoal(net.minecraft.world.entity.PathfinderMob mob, Class<?>... toIgnoreDamage) { super(mob, true); setFlags(java.util.EnumSet.of(Flag.TARGET)); }
    /**
     * Any attacker counts here; Minecraft's also skips ignored classes.
     */
    @Override public boolean canUse() { return mob.getLastHurtByMob() != null; }
}
