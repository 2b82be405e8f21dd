/*
 * Replaces the per-tick send step in wrapped levels, so that a chunk can go out under a key naming
 * another seat; plain levels run the original method. melnevex$queue adds keys, and melnevex$shift
 * moves every pending key by a chunk offset. sendNextChunks then sends the nearest ready keys, up
 * to the quota, between batch start and finish packets.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.stream.SeamlessChunkHandoff;
import com.melnevex.portals.wrap.WrapChunkSender;
import com.melnevex.portals.wrap.WrapPackets;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.EventHooks;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In a wrapped level, pending chunk keys may name a seat other than the chunk's own position. Each
 * chunk is sent under the key it was queued with: a chunk at its own position goes out as vanilla
 * sends it, any other seat gets the chunk packet shifted to that key.
 */
@Mixin(PlayerChunkSender.class)
public abstract class WrapPlayerChunkSenderMixin implements WrapChunkSender {
    @Shadow
    @Final
    private LongSet pendingChunks;

    @Shadow
    @Final
    private boolean memoryConnection;

    @Shadow
    private float desiredChunksPerTick;

    @Shadow
    private float batchQuota;

    @Shadow
    private int unacknowledgedBatches;

    @Shadow
    private int maxUnacknowledgedBatches;

    /**
     * Adds a raw key with no check against any chunk's own position; such a key becomes a shifted
     * send. A key already queued is not added twice, since pendingChunks is a set.
     */
    @Override
    public void melnevex$queue(final long position) {
        this.pendingChunks.add(position);
    }

    @Override
    public void melnevex$shift(final int deltaX, final int deltaZ) {
        // The shifted keys are gathered in a list and written back after clearing, so the set is
        // never changed while it is iterated. For example, key (3, 5) shifted by (-32, 0) becomes
        // (-29, 5).
        final LongArrayList shifted = new LongArrayList(this.pendingChunks.size());
        this.pendingChunks.forEach(packed ->
                shifted.add(ChunkPos.pack(ChunkPos.getX(packed) + deltaX, ChunkPos.getZ(packed) + deltaZ)));
        this.pendingChunks.clear();
        this.pendingChunks.addAll(shifted);
    }

    @Inject(method = "sendNextChunks", at = @At("HEAD"), cancellable = true)
    private void melnevex$sendAliases(final ServerPlayer player, final CallbackInfo callbackInfo) {
        final WrapTile tile = Wrapped.of(player.level());
        if (tile == null) {
            return; // plain worlds keep vanilla pacing
        }
        // The call is cancelled before any check, so in a wrapped level the original method never
        // runs, even on the early returns below.
        callbackInfo.cancel();

        if (this.unacknowledgedBatches >= this.maxUnacknowledgedBatches) {
            return;
        }

        final float maxBatchSize = Math.max(1.0F, this.desiredChunksPerTick);
        // The quota grows by desiredChunksPerTick and is capped at the larger of 1 and that rate.
        // With rate 2.5 and quota 0.3, min(2.8, 2.5) gives 2.5, so two chunks may go out. With
        // rate 0.4 the quota rises from zero to 0.4, 0.8, then 1.0 before one chunk is sent.
        this.batchQuota = Math.min(this.batchQuota + this.desiredChunksPerTick, maxBatchSize);
        if (this.batchQuota < 1.0F || this.pendingChunks.isEmpty()) {
            return;
        }

        final ServerLevel level = player.level();
        final ChunkMap chunkMap = level.getChunkSource().chunkMap;
        final ChunkPos at = player.chunkPosition();

        // A memory connection sends everything at once unless the handoff is pacing this sender.
        final boolean all = this.memoryConnection
                && !SeamlessChunkHandoff.pacing(this);
        final int limit = all ? Integer.MAX_VALUE : (int) Math.floor(this.batchQuota);
        // A copy is sorted so the set itself is left as is. Distance is measured from the player's
        // current chunk to the queued key, not to the chunk's own position.
        final LongArrayList keys = new LongArrayList(this.pendingChunks);
        keys.sort((a, b) -> Integer.compare(at.distanceSquared(a), at.distanceSquared(b))); // nearest out first

        final LongArrayList sent = new LongArrayList();
        final List<LevelChunk> chunks = new ArrayList<>();
        // The limit counts chunks found, not keys tried, so keys whose chunk is not ready use no
        // quota and do not stop the scan.
        for (int i = 0; i < keys.size() && chunks.size() < limit; i++) {
            final long key = keys.getLong(i);
            final LevelChunk chunk = chunkMap.getChunkToSend(key); // null while not ready – stays queued
            if (chunk != null) {
                this.pendingChunks.remove(key);
                sent.add(key);
                chunks.add(chunk);
            }
        }
        if (chunks.isEmpty()) {
            return;
        }

        this.unacknowledgedBatches++;
        player.connection.send(ClientboundChunkBatchStartPacket.INSTANCE);

        // A chunk sent under several keys in one batch reuses its built packet.
        final Map<LevelChunk, ClientboundLevelChunkWithLightPacket> built = new IdentityHashMap<>();
        for (int i = 0; i < chunks.size(); i++) {
            final LevelChunk chunk = chunks.get(i);
            final ChunkPos own = chunk.getPos();
            final long key = sent.getLong(i);
            final ClientboundLevelChunkWithLightPacket packet = built.computeIfAbsent(
                    chunk, c -> new ClientboundLevelChunkWithLightPacket(c, level.getLightEngine(), null, null));
            // A key equal to the chunk's packed position is its own seat. That send alone carries
            // auxiliary light data, starts debug tracking and fires the chunk-sent event. For
            // example, chunk (4, 7) queued under key (-28, 7) is instead shifted by (-32, 0).
            if (key == own.pack()) {
                player.connection.send(chunk.getAuxLightManager(own).sendLightDataTo(packet));
                level.debugSynchronizers().startTrackingChunk(player, own);
                EventHooks.fireChunkSent(player, chunk, level);
            } else {
                // Another seat: the packet is shifted from the chunk's own position to the queued key.
                player.connection.send(
                        WrapPackets.shift((Packet) packet, ChunkPos.getX(key) - own.x(), ChunkPos.getZ(key) - own.z()));
            }
        }
        player.connection.send(new ClientboundChunkBatchFinishedPacket(chunks.size()));
        // An unlimited memory-connection batch can take the quota below zero. Later calls then add
        // the rate back until the quota reaches one again.
        this.batchQuota -= chunks.size();
    }
}
