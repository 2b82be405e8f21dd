/*
 * Adjusts the range check in TargetingConditions.test for targets in another level by wrapping its
 * distanceToSqr call. The target is captured as the second LivingEntity argument of test. When it
 * is in a different level from the targeter, DoorwaySight.distanceSqr replaces the raw squared
 * distance.
 */
package com.melnevex.portals.mixin.mobs;

import com.melnevex.portals.mobs.DoorwaySight;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@code TargetingConditions.test} measures the distance to a target in another
 * world through the doorway instead of by raw coordinates.
 */
@Mixin(TargetingConditions.class)
abstract class TargetingConditionsDoorwayMixin {

    @WrapOperation(method = "test",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;distanceToSqr(DDD)D"))
    private double rangeThroughDoorway(LivingEntity targeter, double x, double y, double z,
            Operation<Double> original, @Local(argsOnly = true, ordinal = 1) LivingEntity target) {
        // The raw result always gets computed and is passed to DoorwaySight as well as used for
        // same-level targets.
        double sqr = original.call(targeter, x, y, z);
        if (target.level() == targeter.level()) return sqr;
        return DoorwaySight.distanceSqr(targeter, target, sqr);
    }
}
