/*
 * Adds wall-clock timing to the client packet listener and forwards each result to ChunkFlowMeter.
 * Each measured span stores System.nanoTime() in an instance field at its start injection and
 * reports the difference at the matching RETURN injection. A start and its end must therefore run
 * on the same listener with no other start of the same kind in between. Batch acknowledgements
 * pass three values: the packet's batch size, the estimator's per-chunk nanos read through the
 * ChunkBatchEstimateAccess accessor, and the estimator's desired chunks per tick.
 */
package com.melnevex.portals.mixin.perf;

import com.melnevex.core.perf.ChunkFlowMeter;

import net.minecraft.client.multiplayer.ChunkBatchSizeCalculator;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-side chunk install timing. Times the chunk packet handler after its thread guard, the light apply and enable
 * calls, and reports each acknowledged batch together with the batch estimator's current values.
 */
@Mixin(ClientPacketListener.class)
abstract class ChunkInstallTimerMixin {
    /**
     * The thread guard at the start of the chunk packet handler; timing starts right after it.
     */
    private static final String GUARD = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread"
            + "(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;"
            + "Lnet/minecraft/network/PacketProcessor;)V";

    /**
     * Shadow of the listener's own estimator instance, read only when a batch is acknowledged.
     */
    @Shadow
    @Final
    private ChunkBatchSizeCalculator chunkBatchSizeCalculator;

    /**
     * Zero means no install start has been recorded since the last report.
     */
    @Unique
    private long melnevex$installStart;

    @Unique
    private long melnevex$applyStart;

    @Unique
    private long melnevex$enableStart;

    @Inject(
            method = "handleLevelChunkWithLight",
            at = @At(value = "INVOKE", target = GUARD + "", shift = At.Shift.AFTER))
    private void melnevex$installStarts(
            ClientboundLevelChunkWithLightPacket packet, CallbackInfo callback) {
        // Shift.AFTER places this after the guard call returns, so the measured span covers only
        // the handler body that follows the guard.
        melnevex$installStart = System.nanoTime();
    }

    @Inject(method = "handleLevelChunkWithLight", at = @At("RETURN"))
    private void melnevex$installEnds(
            ClientboundLevelChunkWithLightPacket packet, CallbackInfo callback) {
        // Reports only when a start was recorded. Resetting to zero afterwards stops a later
        // RETURN from measuring against a stale start; a start of 1000 and a return at 1800 report
        // 800 once.
        if (melnevex$installStart != 0L) {
            ChunkFlowMeter.installed(System.nanoTime() - melnevex$installStart);
        }
        melnevex$installStart = 0L;
    }

    @Inject(method = "applyLightData", at = @At("HEAD"))
    private void melnevex$applyStarts(
            int x, int z, ClientboundLightUpdatePacketData lightData, boolean scheduleRebuild, CallbackInfo callback) {
        melnevex$applyStart = System.nanoTime();
    }

    @Inject(method = "applyLightData", at = @At("RETURN"))
    private void melnevex$applyEnds(
            int x, int z, ClientboundLightUpdatePacketData lightData, boolean scheduleRebuild, CallbackInfo callback) {
        // Measures from the HEAD timestamp of the same call to its return.
        ChunkFlowMeter.lightApplied(System.nanoTime() - melnevex$applyStart);
    }

    @Inject(method = "enableChunkLight", at = @At("HEAD"))
    private void melnevex$enableStarts(LevelChunk chunk, int x, int z, CallbackInfo callback) {
        melnevex$enableStart = System.nanoTime();
    }

    @Inject(method = "enableChunkLight", at = @At("RETURN"))
    private void melnevex$enableEnds(LevelChunk chunk, int x, int z, CallbackInfo callback) {
        ChunkFlowMeter.lightEnabled(System.nanoTime() - melnevex$enableStart);
    }

    @Inject(method = "handleChunkBatchFinished", at = @At("RETURN"))
    private void melnevex$batchAcknowledged(ClientboundChunkBatchFinishedPacket packet, CallbackInfo callback) {
        // Runs at RETURN, so the estimator values are read after the handler has finished with
        // this batch. The cast works because the accessor interface is mixed into
        // ChunkBatchSizeCalculator.
        ChunkFlowMeter.batchAcknowledged(
                packet.batchSize(),
                ((ChunkBatchEstimateAccess) chunkBatchSizeCalculator).melnevex$nanosPerChunk(),
                chunkBatchSizeCalculator.getDesiredChunksPerTick());
    }
}
