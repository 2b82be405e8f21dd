// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.TargetGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal.target;

public abstract class TargetGoal extends net.minecraft.world.entity.ai.goal.Goal {
    protected int unseenMemoryTicks = 60;
    public TargetGoal setUnseenMemoryTicks(int ticks) { this.unseenMemoryTicks = ticks; return this; }
    /**
     * The conditions argument is ignored here, while Minecraft's applies those conditions,
     * including range and sight checks.
     */
    protected boolean canAttack(net.minecraft.world.entity.LivingEntity target, net.minecraft.world.entity.ai.targeting.TargetingConditions conditions) { return target != null && target.isAlive() && mob.canAttack(target); }
    protected final net.minecraft.world.entity.Mob mob;
    protected TargetGoal(net.minecraft.world.entity.Mob mob, boolean mustSee) { this.mob = mob; }
}
