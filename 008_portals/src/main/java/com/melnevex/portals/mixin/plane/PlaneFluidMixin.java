/*
 * Hooks two FlowingFluid steps. At the head of spreadTo, the game's own placement is skipped
 * whenever PlaneFluids reports that it handled the spread. At the return of getNewLiquid, the
 * fluid the game computed is passed through PlaneFluids, together with this fluid type, the level
 * and the position, and whatever comes back replaces it.
 */
package com.melnevex.portals.mixin.plane;

import com.melnevex.portals.portal.plane.PlaneFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Fluid spreading into a doorway comes out of its partner ({@link PlaneFluids#spreadInto}); cells beside it feel the far fluid ({@link PlaneFluids#withPlane}). */
@Mixin(FlowingFluid.class)
abstract class PlaneFluidMixin {

    @Inject(method = "spreadTo", at = @At("HEAD"), cancellable = true)
    private void melnevex$spreadAcross(LevelAccessor level, BlockPos pos, BlockState state, Direction direction,
                                       FluidState fluid, CallbackInfo callback) {
        // A true result means the spread was taken care of across the doorway, so the vanilla
        // placement into pos must not also happen.
        if (PlaneFluids.spreadInto(level, pos, direction, fluid)) {
            callback.cancel();
        }
    }

    @Inject(method = "getNewLiquid", at = @At("RETURN"), cancellable = true)
    private void melnevex$withPlane(ServerLevel level, BlockPos pos, BlockState state, CallbackInfoReturnable<FluidState> result) {
        // Runs after the game's calculation, so PlaneFluids starts from the vanilla result; the
        // cast hands it this fluid type.
        result.setReturnValue(PlaneFluids.withPlane((FlowingFluid) (Object) this, level, pos, state, result.getReturnValue()));
    }
}
