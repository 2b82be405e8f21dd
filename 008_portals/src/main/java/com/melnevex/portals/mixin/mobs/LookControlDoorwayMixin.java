/*
 * Remaps where a mob's look control aims when its target is in another level. Both
 * setLookAt(Entity...) overloads read the target's X, wanted Y and Z, and each of the three reads
 * is wrapped separately. Each wrapper computes the vanilla value first. It then replaces it with
 * the matching coordinate of DoorwaySight.apparentEye, or keeps it when apparentEye gives null.
 * One look-at call therefore consults apparentEye three times, once per coordinate.
 */
package com.melnevex.portals.mixin.mobs;

import com.melnevex.portals.mobs.DoorwaySight;
import com.melnevex.portals.portal.Vec3d;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Look control turns towards where a target in another world appears through a
 * doorway: the three coordinate reads of each look-at call are remapped.
 */
@Mixin(LookControl.class)
abstract class LookControlDoorwayMixin {

    /**
     * Shadow of the controlled mob; apparentEye compares its level with the target's level.
     */
    @Shadow
    @Final
    protected Mob mob;

    @WrapOperation(method = {"setLookAt(Lnet/minecraft/world/entity/Entity;)V",
                             "setLookAt(Lnet/minecraft/world/entity/Entity;FF)V"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getX()D"))
    private double lookX(Entity target, Operation<Double> original) {
        // The original read always runs, so the vanilla coordinate is ready as the fallback.
        double x = original.call(target);
        var apparent = apparentEye(target);
        return apparent == null ? x : apparent.x();
    }

    /**
     * The fallback keeps whatever height getWantedY picks, while the replacement is the y of the
     * apparent eye point.
     */
    @WrapOperation(method = {"setLookAt(Lnet/minecraft/world/entity/Entity;)V",
                             "setLookAt(Lnet/minecraft/world/entity/Entity;FF)V"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/control/LookControl;getWantedY(Lnet/minecraft/world/entity/Entity;)D"))
    private double lookY(Entity target, Operation<Double> original) {
        double y = original.call(target);
        var apparent = apparentEye(target);
        return apparent == null ? y : apparent.y();
    }

    @WrapOperation(method = {"setLookAt(Lnet/minecraft/world/entity/Entity;)V",
                             "setLookAt(Lnet/minecraft/world/entity/Entity;FF)V"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getZ()D"))
    private double lookZ(Entity target, Operation<Double> original) {
        double z = original.call(target);
        var apparent = apparentEye(target);
        return apparent == null ? z : apparent.z();
    }

    /** Same-world targets untouched (no per-tick allocation in the common case). */
    @Unique
    private Vec3d apparentEye(Entity target) {
        // Same-level targets return null before DoorwaySight is called. A null coming back from
        // DoorwaySight.apparentEye also leaves the vanilla coordinate in place.
        return target.level() == mob.level() ? null
                : DoorwaySight.apparentEye(mob, target);
    }
}
