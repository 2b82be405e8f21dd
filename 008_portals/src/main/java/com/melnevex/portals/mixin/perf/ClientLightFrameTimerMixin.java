/*
 * Splits each client level update into two spans reported to ChunkFlowMeter.lightFrame. The first
 * runs from method entry to the runLightUpdates call, and the second runs from that call to the
 * method's return.
 */
package com.melnevex.portals.mixin.perf;

import com.melnevex.core.perf.ChunkFlowMeter;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-frame timing of the client level update: the time before the light update run, and the time from that run to
 * the end of the update.
 */
@Mixin(ClientLevel.class)
abstract class ClientLightFrameTimerMixin {
    private static final String RUN =
            "Lnet/minecraft/world/level/lighting/LevelLightEngine;runLightUpdates()I";

    @Unique
    private long melnevex$frameStart;

    @Unique
    private long melnevex$runStart;

    @Inject(method = "update", at = @At("HEAD"))
    private void melnevex$frameStarts(CallbackInfo callback) {
        melnevex$frameStart = System.nanoTime();
    }

    @Inject(
            method = "update",
            at = @At(
                    value = "INVOKE",
                    target = RUN))
    private void melnevex$runStarts(CallbackInfo callback) {
        // Recorded just before runLightUpdates, so the cost of that call falls into the second
        // span.
        melnevex$runStart = System.nanoTime();
    }

    @Inject(method = "update", at = @At("RETURN"))
    private void melnevex$frameEnds(CallbackInfo callback) {
        long now = System.nanoTime();
        // With frameStart 100, runStart 160 and now 400, this reports 60 before the run and 240
        // for the run plus the rest of the update.
        ChunkFlowMeter.lightFrame(melnevex$runStart - melnevex$frameStart, now - melnevex$runStart);
    }
}
