/*
 * Exposes two private fields of the server's per-player chunk sender, so the send timer can count
 * pending chunks and unacknowledged batches.
 */
package com.melnevex.portals.mixin.perf;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.server.network.PlayerChunkSender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only view of {@link PlayerChunkSender}'s private bookkeeping.
 */
@Mixin(PlayerChunkSender.class)
public interface ChunkSenderAccess {
    @Accessor("pendingChunks")
    LongSet melnevex$pending();

    @Accessor("unacknowledgedBatches")
    int melnevex$unacknowledged();
}
