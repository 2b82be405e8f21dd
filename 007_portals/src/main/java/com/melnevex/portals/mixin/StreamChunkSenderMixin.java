package com.melnevex.portals.mixin;

import com.melnevex.portals.stream.SeamlessChunkHandoff;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Queue hooks on the per-player sender. dropChunk may be taken over by the handoff, markChunkPendingToSend may adopt a
// held chunk, and the memoryConnection read in collectChunksToSend is turned off while the handoff is pacing, so the
// sender applies its normal batching.
@Mixin(PlayerChunkSender.class)
public abstract class StreamChunkSenderMixin {
    @Shadow @Final private LongSet pendingChunks;
    @Shadow @Final private boolean memoryConnection;

    /**
     * When the handoff takes over a forget, the pending-queue removal is passed in so the chunk
     * can still leave pendingChunks without being unloaded on the client.
     */
    @Inject(method = "dropChunk", at = @At("HEAD"), cancellable = true)
    private void melnevex$handOffForget(ServerPlayer player, ChunkPos pos, CallbackInfo ci) {
        if (SeamlessChunkHandoff.interceptForget(this, pos.pack(), this.pendingChunks::remove)) {
            ci.cancel();
        }
    }

    /**
     * A held chunk that the handoff adopts must not also be queued normally, or it would be sent
     * twice.
     */
    @Inject(method = "markChunkPendingToSend", at = @At("HEAD"), cancellable = true)
    private void melnevex$adoptHeldChunk(LevelChunk chunk, CallbackInfo ci) {
        if (SeamlessChunkHandoff.interceptQueue(this, chunk.getPos().pack(), chunk)) {
            ci.cancel();
        }
    }

    /**
     * Reading memoryConnection as false makes the sender pace by batch even on an in-memory
     * connection while the handoff asks for pacing.
     */
    @Redirect(method = "collectChunksToSend", at = @At(value = "FIELD", target = "Lnet/minecraft/server/network/PlayerChunkSender;memoryConnection:Z", opcode = org.objectweb.asm.Opcodes.GETFIELD))
    private boolean melnevex$paceAfterCrossing(PlayerChunkSender sender) {
        return this.memoryConnection && !SeamlessChunkHandoff.pacing(this);
    }
}
