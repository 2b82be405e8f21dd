/*
 * Redirects a skeleton's ranged shot at a target in another level. The X, Y(fraction) and Z reads
 * in performRangedAttack are each wrapped: the vanilla value is computed first, then replaced by
 * the matching coordinate of aimPoint. If aimPoint returns null, the vanilla value stays. For a
 * same-level target, aimPoint returns null at once, so vanilla aiming is unchanged.
 */
package com.melnevex.portals.mixin.mobs;

import com.melnevex.portals.mobs.DoorwaySight;
import com.melnevex.portals.portal.Vec3d;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A skeleton shooting at a target in another world aims at the point where the
 * target appears through the doorway: the three coordinate reads of the ranged
 * attack are remapped.
 */
@Mixin(AbstractSkeleton.class)
abstract class SkeletonAimDoorwayMixin {

    /** Fraction of the target's height the shot aims at. */
    @Unique
    private static final double MELNEVEX$AIM_HEIGHT = 1.0 / 3.0;

    @WrapOperation(method = "performRangedAttack",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;getX()D"))
    private double aimX(LivingEntity target, Operation<Double> original) {
        double x = original.call(target);
        var aim = aimPoint(target);
        return aim == null ? x : aim.x();
    }

    /**
     * Vanilla uses the fraction that performRangedAttack passes, but the replacement y comes from
     * the fixed one-third height in aimPoint.
     */
    @WrapOperation(method = "performRangedAttack",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;getY(D)D"))
    private double aimY(LivingEntity target, double fraction, Operation<Double> original) {
        double y = original.call(target, fraction);
        var aim = aimPoint(target);
        return aim == null ? y : aim.y();
    }

    @WrapOperation(method = "performRangedAttack",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;getZ()D"))
    private double aimZ(LivingEntity target, Operation<Double> original) {
        double z = original.call(target);
        var aim = aimPoint(target);
        return aim == null ? z : aim.z();
    }

    /**
     * The aim point is the target's real position, with its height scaled by MELNEVEX$AIM_HEIGHT,
     * mapped through DoorwaySight.apparentPoint. For example, a target at y 64 with height 1.8
     * gives 64 + 1.8/3 = 64.6 before mapping.
     */
    @Unique
    private Vec3d aimPoint(LivingEntity target) {
        AbstractSkeleton self = (AbstractSkeleton) (Object) this;
        // Same-level shots return null, so every wrapper keeps its vanilla coordinate.
        if (target.level() == self.level()) return null;
        return DoorwaySight.apparentPoint(self, target,
                target.getX(), target.getY(MELNEVEX$AIM_HEIGHT), target.getZ());
    }
}
