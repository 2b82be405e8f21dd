// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions: only what this project calls.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
    @FunctionalInterface public interface Selector { boolean test(net.minecraft.world.entity.LivingEntity target, net.minecraft.server.level.ServerLevel level); }
    public static final TargetingConditions DEFAULT = new TargetingConditions();
}
