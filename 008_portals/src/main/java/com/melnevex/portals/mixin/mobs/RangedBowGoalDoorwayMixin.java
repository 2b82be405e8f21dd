/*
 * Makes the bow attack goal's range check work across levels by wrapping the distanceToSqr call in
 * tick. When the mob's current target is in another level, the vanilla squared distance is passed
 * to DoorwaySight.distanceSqr, which returns a doorway-based value.
 */
package com.melnevex.portals.mixin.mobs;

import com.melnevex.portals.mobs.DoorwaySight;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The bow attack goal measures the distance to a target in another world through
 * the doorway instead of by raw coordinates.
 */
@Mixin(RangedBowAttackGoal.class)
abstract class RangedBowGoalDoorwayMixin {

    @WrapOperation(method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Mob;distanceToSqr(DDD)D"))
    private double rangeThroughDoorway(Mob mob, double x, double y, double z, Operation<Double> original) {
        // The vanilla result is computed first; it is also the answer for a missing or same-level
        // target.
        double sqr = original.call(mob, x, y, z);
        // The target comes from the mob itself, not from the coordinates passed in.
        LivingEntity target = mob.getTarget();
        if (target != null && target.level() != mob.level()) {
            return DoorwaySight.distanceSqr(mob, target, sqr);
        }
        return sqr;
    }
}
