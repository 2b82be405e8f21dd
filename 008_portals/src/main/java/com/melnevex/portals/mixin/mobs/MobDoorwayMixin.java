package com.melnevex.portals.mixin.mobs;

import com.melnevex.portals.mobs.DoorwaySight;
import com.melnevex.portals.portal.Vec3d;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Melee reach, hurting and looking for mobs whose target is in another world,
 * seen through a portal doorway.
 */
@Mixin(Mob.class)
abstract class MobDoorwayMixin {

    /**
     * The melee range check uses the target's hitbox as it appears through the doorway.
     * Same-world targets pass through untouched.
     */
    @WrapOperation(method = "isWithinMeleeAttackRange",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getHitbox()Lnet/minecraft/world/phys/AABB;"))
    private AABB hitboxThroughDoorway(LivingEntity target, Operation<AABB> original) {
        // Vanilla hitbox first; it is also handed to the doorway mapping as input.
        AABB box = original.call(target);
        Mob self = (Mob) (Object) this;
        // Same-world or client-side checks keep the raw hitbox.
        if (target.level() == self.level() || !(self.level() instanceof ServerLevel)) return box;
        AABB apparent = DoorwaySight.apparentHitbox(self, target, box);
        return apparent == null ? box : apparent;
    }

    /**
     * The hit is applied in the target's world when the target is in another server level.
     */
    @ModifyVariable(method = "doHurtTarget", at = @At("HEAD"), argsOnly = true)
    private ServerLevel hurtInTargetsWorld(ServerLevel level, @Local(argsOnly = true) Entity target) {
        // The argument is swapped only when the target's level is a different server level;
        // otherwise the passed level stays.
        return target.level() instanceof ServerLevel targetWorld && targetWorld != level
                ? targetWorld : level;
    }

    /** Head/body turn aims through the portal, by remapping the coordinate reads of lookAt. */
    @WrapOperation(method = "lookAt(Lnet/minecraft/world/entity/Entity;FF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getX()D"))
    private double lookAtX(Entity target, Operation<Double> original) {
        // Only x, z and eye y are wrapped, as those are the reads lookAt makes.
        double x = original.call(target);
        var apparent = apparentEye(target);
        return apparent == null ? x : apparent.x();
    }

    @WrapOperation(method = "lookAt(Lnet/minecraft/world/entity/Entity;FF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getZ()D"))
    private double lookAtZ(Entity target, Operation<Double> original) {
        double z = original.call(target);
        var apparent = apparentEye(target);
        return apparent == null ? z : apparent.z();
    }

    @WrapOperation(method = "lookAt(Lnet/minecraft/world/entity/Entity;FF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getEyeY()D"))
    private double lookAtEyeY(LivingEntity target, Operation<Double> original) {
        double y = original.call(target);
        var apparent = apparentEye(target);
        return apparent == null ? y : apparent.y();
    }

    @Unique
    private Vec3d apparentEye(Entity target) {
        Mob self = (Mob) (Object) this;
        // Unlike the look control, this also requires a server level before remapping.
        return target.level() != self.level() && self.level() instanceof ServerLevel
                ? DoorwaySight.apparentEye(self, target) : null;
    }
}
