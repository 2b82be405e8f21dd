/*
 * Measures how long the client chunk cache spends in replaceWithPacketData, from method entry to
 * its return, and reports the span to ChunkFlowMeter.replaced.
 */
package com.melnevex.portals.mixin.perf;

import com.melnevex.core.perf.ChunkFlowMeter;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Times the client chunk cache's replacement of a chunk from packet data.
 */
@Mixin(ClientChunkCache.class)
abstract class ClientChunkReplaceTimerMixin {
    /**
     * One field per cache instance; it holds the entry timestamp only between the HEAD and RETURN
     * injections of one call.
     */
    @Unique
    private long melnevex$replaceStart;

    @Inject(method = "replaceWithPacketData", at = @At("HEAD"))
    private void melnevex$replaceStarts(
            int chunkX,
            int chunkZ,
            ClientboundLevelChunkPacketData chunkData,
            CallbackInfoReturnable<LevelChunk> callback) {
        melnevex$replaceStart = System.nanoTime();
    }

    @Inject(method = "replaceWithPacketData", at = @At("RETURN"))
    private void melnevex$replaceEnds(
            int chunkX,
            int chunkZ,
            ClientboundLevelChunkPacketData chunkData,
            CallbackInfoReturnable<LevelChunk> callback) {
        // The RETURN injection fires at every normal return of the method, so any return path is
        // timed, while a call that throws reports nothing.
        ChunkFlowMeter.replaced(System.nanoTime() - melnevex$replaceStart);
    }
}
