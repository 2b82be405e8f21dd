package com.melnevex.portals.mixin.mobs;

import com.melnevex.portals.mobs.DoorwaySight;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Line of sight and knockback for living entities whose target is in another world,
 * seen through a portal doorway. Only applies on the server.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityDoorwayMixin {

    /**
     * Same-world results and clear lines of sight pass through untouched; only a blocked
     * line towards a target in another world is checked through the doorways.
     */
    @ModifyReturnValue(method = "hasLineOfSight(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/level/ClipContext$Block;Lnet/minecraft/world/level/ClipContext$Fluid;D)Z",
            at = @At("RETURN"))
    private boolean seeThroughDoorway(boolean clear, Entity target, ClipContext.Block block, ClipContext.Fluid fluid, double eyeHeight) {
        // A clear line or a same-world target keeps the vanilla answer, so the doorway check runs
        // only for blocked cross-world sight.
        if (clear || ((Entity) (Object) this).level() == target.level()) return clear;
        // Doorway checks are server-only; client levels keep the vanilla result.
        if (!(((Entity) (Object) this).level() instanceof ServerLevel)) return clear;
        return DoorwaySight.seesThrough((LivingEntity) (Object) this, target, block, fluid, eyeHeight);
    }

    /**
     * The knockback source position is remapped through the doorway, so the push
     * direction matches what the victim sees.
     */
    @WrapOperation(method = "dealDefaultKnockback",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/damagesource/DamageSource;getSourcePosition()Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 knockbackFromDoorway(
            DamageSource source,
            Operation<Vec3> original) {
        // The vanilla position is computed first and passed on as the fallback.
        Vec3 apparent = original.call(source);
        if (!(((Entity) (Object) this).level() instanceof ServerLevel)) return apparent;
        return DoorwaySight.knockbackSource((LivingEntity) (Object) this, source, apparent);
    }

    /**
     * Extra knockback passes an explicit direction; for a victim in another world that
     * direction is turned through the doorway when possible.
     */
    @WrapOperation(method = "causeExtraKnockback",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;knockback(DDDLnet/minecraft/world/damagesource/DamageSource;FZ)V"))
    private void knockbackThroughDoorway(LivingEntity victim, double p, double xd, double zd,
            DamageSource cause, float strengthScale, boolean limitedKnockback,
            Operation<Void> original) {
        // Only a cross-world victim on the server gets its direction turned.
        if (victim.level() != ((Entity) (Object) this).level()
                && ((Entity) (Object) this).level() instanceof ServerLevel) {
            double[] world = DoorwaySight.knockbackDirection(
                    (LivingEntity) (Object) this, victim, xd, zd);
            // Null means no doorway mapping was found; the vanilla direction is used below.
            if (world != null) {
                original.call(victim, p, world[0], world[1], cause, strengthScale, limitedKnockback);
                return;
            }
        }
        original.call(victim, p, xd, zd, cause, strengthScale, limitedKnockback);
    }

}
