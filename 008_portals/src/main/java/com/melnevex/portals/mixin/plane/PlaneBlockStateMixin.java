/*
 * Hooks two BlockStateBase methods at their head. Every updateShape call is first reported to
 * PlaneUpdates, and the game's own shape logic then runs unchanged. For isRedstoneConductor,
 * PlaneSignals is asked first, and when it says yes the answer is forced to false; otherwise the
 * normal conductor answer stands.
 */
package com.melnevex.portals.mixin.plane;

import com.melnevex.portals.portal.plane.PlaneSignals;
import com.melnevex.portals.portal.plane.PlaneUpdates;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Block states on a doorway: a shape change beside an open aperture is passed across
 * ({@link PlaneUpdates#shapeChanged}), and a block filling an inert aperture conducts no redstone.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class PlaneBlockStateMixin {

    @Inject(method = "updateShape", at = @At("HEAD"))
    private void melnevex$shapeAcross(LevelReader level, Object ticks, BlockPos pos, Direction direction,
                                      BlockPos neighbourPos, BlockState neighbourState, Object random,
                                      CallbackInfoReturnable<BlockState> result) {
        // Runs before the block computes its new shape, and its result is ignored, so the returned
        // state is always the game's own.
        PlaneUpdates.shapeChanged(level, pos, direction, neighbourPos, neighbourState);
    }

    @Inject(method = "isRedstoneConductor", at = @At("HEAD"), cancellable = true)
    private void melnevex$inertConductor(BlockGetter level, BlockPos pos, CallbackInfoReturnable<Boolean> result) {
        // Only a true answer overrides; false lets the vanilla conductor check go ahead.
        if (PlaneSignals.inertConductor(level, pos)) {
            result.setReturnValue(false);
        }
    }
}
