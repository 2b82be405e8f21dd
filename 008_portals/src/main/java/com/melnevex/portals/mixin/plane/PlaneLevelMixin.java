/*
 * Every hook injects at the head of a Level method. The four update hooks only notify PlaneUpdates
 * and never cancel, so the game's own neighbour and output updates always run afterwards. The
 * three signal hooks ask PlaneSignals first and cancel with its value. When PlaneSignals returns
 * its VANILLA marker, the game computes the signal as usual.
 */
package com.melnevex.portals.mixin.plane;

import com.melnevex.portals.portal.plane.PlaneSignals;
import com.melnevex.portals.portal.plane.PlaneUpdates;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The level's update and signal plumbing, joined to the plane interface: neighbour and output
 * updates are passed across doorways ({@link PlaneUpdates}), and signal reads next to a doorway
 * read the block on the other side ({@link PlaneSignals}).
 */
@Mixin(Level.class)
abstract class PlaneLevelMixin {

    @Inject(method = "neighborChanged(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Block;Lnet/minecraft/world/level/redstone/Orientation;)V", at = @At("HEAD"))
    private void melnevex$neighbourAcross(BlockPos pos, Block source, @Nullable Object orientation, CallbackInfo callback) {
        PlaneUpdates.neighbourChanged((Level) (Object) this, pos, source);
    }

    @Inject(method = "updateNeighborsAt(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Block;)V", at = @At("HEAD"))
    private void melnevex$neighboursAcross(BlockPos pos, Block source, CallbackInfo callback) {
        // Shares one entry point with the except-from-facing variant below; here no side is given,
        // so null is passed where that variant passes the side to skip.
        PlaneUpdates.neighboursOfChanged((Level) (Object) this, pos, source, null);
    }

    @Inject(method = "updateNeighborsAtExceptFromFacing", at = @At("HEAD"))
    private void melnevex$neighboursAcrossExcept(BlockPos pos, Block source, Direction skip, @Nullable Object orientation,
                                                 CallbackInfo callback) {
        // The skipped side is handed on so the cross-doorway updates see the same direction the
        // game leaves out.
        PlaneUpdates.neighboursOfChanged((Level) (Object) this, pos, source, skip);
    }

    @Inject(method = "updateNeighbourForOutputSignal", at = @At("HEAD"))
    private void melnevex$outputAcross(BlockPos pos, Block source, CallbackInfo callback) {
        PlaneUpdates.outputChanged((Level) (Object) this, pos, source);
    }

    @Inject(method = "getSignal", at = @At("HEAD"), cancellable = true)
    private void melnevex$signalAcross(BlockPos pos, Direction direction, CallbackInfoReturnable<Integer> result) {
        Level self = (Level) (Object) this;
        // The block state at pos is read here and passed along, with false for this method and
        // true in the direct variant below.
        int signal = PlaneSignals.signal(self, self.getBlockState(pos), pos, direction, false);
        // VANILLA is a sentinel, not a signal level: any other value, including 0, is returned as
        // the signal, and the game's own computation is skipped.
        if (signal != PlaneSignals.VANILLA) {
            result.setReturnValue(signal);
        }
    }

    @Inject(method = "getDirectSignal", at = @At("HEAD"), cancellable = true)
    private void melnevex$directSignalAcross(BlockPos pos, Direction direction, CallbackInfoReturnable<Integer> result) {
        Level self = (Level) (Object) this;
        // Identical to getSignal except for the true flag, so the two reads stay consistent when
        // they are answered across a doorway.
        int signal = PlaneSignals.signal(self, self.getBlockState(pos), pos, direction, true);
        if (signal != PlaneSignals.VANILLA) {
            result.setReturnValue(signal);
        }
    }

    @Inject(method = "getControlInputSignal", at = @At("HEAD"), cancellable = true)
    private void melnevex$controlAcross(BlockPos pos, Direction direction, boolean onlyDiodes,
                                        CallbackInfoReturnable<Integer> result) {
        // The onlyDiodes flag is passed through unchanged, so PlaneSignals sees the same
        // distinction the game draws between any neighbour and diodes only.
        int signal = PlaneSignals.controlInput((Level) (Object) this, pos, direction, onlyDiodes);
        if (signal != PlaneSignals.VANILLA) {
            result.setReturnValue(signal);
        }
    }
}
