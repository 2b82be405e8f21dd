/*
 * Times each player's call to PlayerChunkSender.sendNextChunks inside the server's child tick and
 * works out how many batches and chunks that call produced. Before the call it snapshots the
 * pending-chunk count and the unacknowledged-batch count through ChunkSenderAccess. After the call
 * it reports the differences and the elapsed nanos to ChunkFlowMeter.
 */
package com.melnevex.portals.mixin.perf;

import com.melnevex.core.perf.ChunkFlowMeter;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Server-side per-player send-call timing. The batch and chunk counts are measured by comparing the player's chunk
 * sender bookkeeping before and after the call.
 */
@Mixin(MinecraftServer.class)
abstract class ChunkSendTimerMixin {
    private static final String SEND =
            "Lnet/minecraft/server/network/PlayerChunkSender;sendNextChunks(Lnet/minecraft/server/level/ServerPlayer;)V";

    @Unique
    private long melnevex$sendStart;

    @Unique
    private int melnevex$pendingBefore;

    @Unique
    private int melnevex$batchesBefore;

    @Inject(
            method = "tickChildren",
            at = @At(
                    value = "INVOKE",
                    target = SEND))
    private void melnevex$sendStarts(BooleanSupplier haveTime, CallbackInfo callback, @Local ServerPlayer player) {
        ChunkSenderAccess sender = (ChunkSenderAccess) player.connection.chunkSender;
        melnevex$pendingBefore = sender.melnevex$pending().size();
        melnevex$batchesBefore = sender.melnevex$unacknowledged();
        melnevex$sendStart = System.nanoTime();
    }

    @Inject(
            method = "tickChildren",
            at = @At(
                    value = "INVOKE",
                    target = SEND,
                    shift = At.Shift.AFTER))
    private void melnevex$sendEnds(BooleanSupplier haveTime, CallbackInfo callback, @Local ServerPlayer player) {
        long nanos = System.nanoTime() - melnevex$sendStart;
        ChunkSenderAccess sender = (ChunkSenderAccess) player.connection.chunkSender;
        // Batches are the rise in unacknowledged batches and chunks are the fall in pending
        // chunks. For pending 40 then 10 and unacknowledged 1 then 2, this reports 1 batch and 30
        // chunks; any negative difference becomes zero.
        ChunkFlowMeter.sent(
                Math.max(0, sender.melnevex$unacknowledged() - melnevex$batchesBefore),
                Math.max(0, melnevex$pendingBefore - sender.melnevex$pending().size()),
                nanos);
    }
}
