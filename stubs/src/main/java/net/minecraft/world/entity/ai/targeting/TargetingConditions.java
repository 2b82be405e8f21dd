// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions: only what this project calls.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
    /** Whether {@code target} may be targeted by {@code looker}: alive, and not the looker itself. */
    public boolean test(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LivingEntity looker,
                        net.minecraft.world.entity.LivingEntity target) {
        // No range or sight checks, unlike Minecraft's.
        return target != null && target != looker && target.isAlive() && !target.isSpectator();
    }
    @FunctionalInterface public interface Selector { boolean test(net.minecraft.world.entity.LivingEntity target, net.minecraft.server.level.ServerLevel level); }
    public static final TargetingConditions DEFAULT = new TargetingConditions();
}
