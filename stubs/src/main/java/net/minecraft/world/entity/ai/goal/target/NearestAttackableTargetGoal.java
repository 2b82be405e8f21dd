// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal.target;

public class NearestAttackableTargetGoal<T extends net.minecraft.world.entity.LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    public NearestAttackableTargetGoal(net.minecraft.world.entity.Mob mob, Class<T> targetType, boolean mustSee) { this(mob, targetType, 10, mustSee, false, null); }
    public NearestAttackableTargetGoal(net.minecraft.world.entity.Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach, net.minecraft.world.entity.ai.targeting.TargetingConditions.Selector selector) { super(mob, mustSee); this.targetType = targetType; setFlags(java.util.EnumSet.of(Flag.TARGET)); }
    /**
     * This is always false, and the interval, reach flag and selector are ignored, while
     * Minecraft's picks the nearest fitting entity as the target.
     */
    @Override public boolean canUse() { return false; }
}
