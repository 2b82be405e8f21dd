/*
 * Hands a server explosion's ray tracing to PlaneExplosions when the blast is near a doorway, then
 * queues the blocks found beyond the doorway. The HEAD hook on calculateExplodedPositions replaces
 * the vanilla result and keeps any far hits in a per-explosion field. The TAIL hook on explode
 * reads that field, clears it and queues the hits. Explosions away from doorways never set the
 * field and run unchanged.
 */
package com.melnevex.portals.mixin.plane;

import com.melnevex.portals.portal.plane.PlaneExplosions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Near a doorway the explosion rays are traced by {@link PlaneExplosions}.
 * Blocks reached across the doorway are queued once the explosion has finished.
 */
@Mixin(ServerExplosion.class)
abstract class PlaneExplosionMixin {

    @Shadow @Final private ServerLevel level;
    @Shadow @Final private Vec3 center;
    @Shadow @Final private float radius;
    @Shadow @Final private ExplosionDamageCalculator damageCalculator;

    /**
     * Null unless the last ray pass crossed a doorway and found at least one far block.
     */
    @Unique private @Nullable List<PlaneExplosions.Far> melnevex$far;

    @Inject(method = "calculateExplodedPositions()Ljava/util/List;", at = @At("HEAD"), cancellable = true)
    private void melnevex$raysCross(CallbackInfoReturnable<List<BlockPos>> callback) {
        // Returning without setting a value lets the vanilla ray pass run.
        if (!PlaneExplosions.nearDoorway(level, center, radius)) return;

        List<PlaneExplosions.Far> far = new ArrayList<>();
        callback.setReturnValue(PlaneExplosions.rays((ServerExplosion) (Object) this, level, center, radius, damageCalculator, far));
        // An empty list is stored as null, so the TAIL hook can skip queuing with a single null
        // check.
        melnevex$far = far.isEmpty() ? null : far;
    }

    @Inject(method = "explode()I", at = @At("TAIL"))
    private void melnevex$blastCrosses(CallbackInfoReturnable<Integer> callback) {
        List<PlaneExplosions.Far> far = melnevex$far;
        if (far == null) return;

        // The field is cleared before queuing, so one computed list is queued at most once.
        melnevex$far = null;
        PlaneExplosions.queue((ServerExplosion) (Object) this, level, far);
    }
}
