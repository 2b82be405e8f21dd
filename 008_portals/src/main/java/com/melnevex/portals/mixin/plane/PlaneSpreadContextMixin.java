/*
 * Stops a spreading fluid from treating a position inside a plane as a drop-off hole. It does this
 * by forcing the spread context's hole check to false there. Positions outside planes keep the
 * vanilla answer.
 */
package com.melnevex.portals.mixin.plane;

import com.melnevex.portals.portal.plane.PlaneFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * {@code isHole} decides where a spreading fluid may drop. A position inside a
 * plane never counts as a hole.
 */
@Mixin(targets = "net.minecraft.world.level.material.FlowingFluid$SpreadContext")
abstract class PlaneSpreadContextMixin {

    @Shadow @Final private BlockGetter level;

    @Inject(method = "isHole(Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"), cancellable = true)
    private void melnevex$planeIsNoDrop(BlockPos pos, CallbackInfoReturnable<Boolean> callback) {
        // The context only holds a BlockGetter, while PlaneFluids.inPlane needs a LevelReader.
        // Getters that are not readers therefore fall through to the vanilla check instead of
        // failing.
        if (level instanceof LevelReader reader && PlaneFluids.inPlane(reader, pos)) {
            callback.setReturnValue(false);
        }
    }
}
