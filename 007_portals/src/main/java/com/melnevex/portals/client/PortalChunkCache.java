package com.melnevex.portals.client;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * A sparse chunk cache that holds only the chunks fed to it from packets, keyed by packed position,
 * instead of vanilla's view-radius array. Each chunk records whether the player side, the remote side
 * or both hold it, and it is dropped only once no side holds it any more. Lookups that miss fall back
 * to vanilla's cache and are counted.
 */
public final class PortalChunkCache extends ClientChunkCache {

    private final ClientLevel owner;
    private final LevelExtractor extractor;

    /** Keyed by {@link ChunkPos#pack}. */
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    /**
     * Counts lookups that missed this cache and went to vanilla's cache instead.
     */
    private final AtomicLong fallbacks = new AtomicLong();
    /**
     * Records which side holds each chunk; a chunk leaves the cache only through drop.
     */
    private final PortalChunkResidency residency = new PortalChunkResidency();

    /** The extractor reading on this thread, set for the duration of an {@link #extracting} scope. */
    private static final ThreadLocal<LevelExtractor> EXTRACTING = new ThreadLocal<>();

    /**
     * Scope during which reads of the change sets go to the given extractor; closing it restores the
     * previous one.
     */
    public interface ReadScope extends AutoCloseable {
        @Override void close();
    }

    /**
     * Scopes can nest: closing one brings back the outer extractor, and closing the outermost one
     * clears the thread-local.
     */
    public static ReadScope extracting(LevelExtractor extractor) {
        LevelExtractor previous = EXTRACTING.get();
        EXTRACTING.set(extractor);
        return () -> {
            // Removing the value rather than storing null lets the thread's entry be released.
            if (previous == null) EXTRACTING.remove();
            else EXTRACTING.set(previous);
        };
    }

    private static final class Notices {
        final LongOpenHashSet added = new LongOpenHashSet();
        final LongOpenHashSet removed = new LongOpenHashSet();
        final LongOpenHashSet empty = new LongOpenHashSet();
        final LongOpenHashSet nonempty = new LongOpenHashSet();

        void clear() {
            added.clear();
            removed.clear();
            empty.clear();
            nonempty.clear();
        }
    }

    /**
     * Change sets per extractor, so each one consumes only its own changes and a flip by one does not
     * discard what the others have not read yet.
     */
    private final Map<LevelExtractor, Notices> notices = new IdentityHashMap<>();

    /**
     * The extractor is chosen in this order: the one set by an extracting scope, then the
     * client's, then the level's.
     */
    private synchronized Notices currentNotices() {
        LevelExtractor current = EXTRACTING.get();
        if (current == null) current = Minecraft.getInstance().levelExtractor;
        if (current == null) current = owner.levelExtractor;
        Notices existing = notices.get(current);
        if (existing != null) return existing;
        // A new tracker starts with every held chunk, so the extractor's first update sees what was loaded before it existed.
        Notices initial = new Notices();
        for (LevelChunk chunk : chunks.values()) {
            initial.added.add(chunk.getPos().pack());
            // Every section starts in either the empty or the non-empty set, so the new extractor
            // starts with a complete view.
            for (int sectionIndex = 0; sectionIndex < chunk.getSectionsCount(); sectionIndex++) {
                long pos = SectionPos.asLong(chunk.getPos().x(),
                        chunk.getSectionYFromSectionIndex(sectionIndex), chunk.getPos().z());
                (chunk.getSections()[sectionIndex].hasOnlyAir() ? initial.empty : initial.nonempty).add(pos);
            }
        }
        notices.put(current, initial);
        return initial;
    }

    /** Discards the change sets kept for the given extractor. */
    public synchronized void forgetExtractor(LevelExtractor extracted) { notices.remove(extracted); }

    public PortalChunkCache(ClientLevel level, LevelExtractor extracted) {
        // Vanilla's cache is given a small radius of 2 because it is only used when a lookup
        // misses this cache.
        super(level, 2);
        this.owner = level;
        this.extractor = extracted;
    }

    @Override
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x, z));
        if (chunk != null) return chunk;
        // Without load a miss returns null and is not counted.
        if (!load) return null;
        // Misses fall back to vanilla's cache and are counted in fallbackCount.
        fallbacks.incrementAndGet();
        return super.getChunk(x, z, status, true);
    }

    /** Number of lookups that fell back to vanilla's cache. */
    public long fallbackCount() { return fallbacks.get(); }

    /**
     * Loads chunk data from a packet. A chunk already held is updated in place; a new one is created
     * and reported as added.
     */
    public LevelChunk replaceWithPacketData(int x, int z, ClientboundLevelChunkPacketData packetData) {
        long key = ChunkPos.pack(x, z);
        LevelChunk existing = chunks.get(key);
        boolean added = existing == null;
        // Any pending removal is cancelled before the add is recorded, so a chunk dropped and then
        // received again within one update shows up only as added.
        if (added) {
            existing = new LevelChunk(owner, new ChunkPos(x, z));
            chunks.put(key, existing);
            synchronized (this) {
                for (Notices tracker : notices.values()) {
                    tracker.removed.remove(key);
                    tracker.added.add(key);
                }
            }
        }
        // The side is noted before the data is applied, so a chunk already held by the other side
        // ends up held by both.
        residency.loaded(key, PortalWorldRuntime.applyingRemotePacket());
        PortalCrossingTrace.chunkApplied(PortalWorldRuntime.applyingRemotePacket());
        existing.replaceWithPacketData(x, z, packetData);
        // Report every section's emptiness and mark it for re-extraction.
        for (int sectionIndex = 0; sectionIndex < existing.getSectionsCount(); sectionIndex++) {
            onSectionEmptinessChanged(x, existing.getSectionYFromSectionIndex(sectionIndex),
                    z, existing.getSections()[sectionIndex].hasOnlyAir());
            extractor.setSectionDirty(x, existing.getSectionYFromSectionIndex(sectionIndex), z);
        }
        owner.onChunkLoaded(existing.getPos());
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(existing, false));
        return existing;
    }

    /**
     * Replaces the biomes of a held chunk; chunks not held are ignored.
     */
    public void replaceBiomes(int x, int z, FriendlyByteBuf buffer) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x, z));
        if (chunk != null) chunk.replaceBiomes(buffer);
    }

    /** Removes the chunk regardless of which side holds it and unloads it from the level. */
    public void drop(ChunkPos pos) {
        // Residency is cleared even when the chunk is not in the map, so a hold can never outlive
        // its chunk.
        residency.remove(pos.pack());
        LevelChunk dropped = chunks.remove(pos.pack());
        // Dropping a position that is not held does nothing else, so calling drop twice is
        // harmless.
        if (dropped == null) return;
        PortalCrossingTrace.chunkDropped();
        synchronized (this) {
            for (Notices tracker : notices.values()) {
                tracker.added.remove(pos.pack());
                tracker.removed.add(pos.pack());
            }
        }
        // Every section becomes empty.
        for (int i = 0; i < dropped.getSectionsCount(); i++) {
            onSectionEmptinessChanged(pos.x(), dropped.getSectionYFromSectionIndex(i), pos.z(), true);
        }
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(dropped));
        owner.unload(dropped);
    }

    /** Releases the current side's hold; returns true if the other side still holds the chunk. */
    public boolean retainAfterForget(ChunkPos pos) {
        return residency.forget(pos.pack(), PortalWorldRuntime.applyingRemotePacket());
    }

    /** Moves the hold on the given held chunks entirely to one side, without dropping their data. */
    public void handOff(long[] chunks, boolean toRemote) {
        // Positions that are not held are skipped, so a handoff never creates a hold for a missing
        // chunk.
        for (long chunk : chunks) if (this.chunks.containsKey(chunk)) residency.handOff(chunk, toRemote);
    }

    /**
     * Releases the player side's hold; if nothing else holds the chunk it is dropped and its light data
     * cleared on the light queue.
     */
    public void releaseVanilla(ChunkPos pos) {
        // Nothing happens while the remote side still holds the chunk, or when the chunk is not
        // held at all.
        if (residency.forget(pos.pack(), false) || !chunks.containsKey(pos.pack())) return;
        drop(pos);
        // The light data is cleared later on the level's light queue; the chunk itself is already
        // gone.
        owner.queueLightUpdate(() -> {
            LevelLightEngine lightEngine = owner.getLightEngine();
            lightEngine.setLightEnabled(pos, false);
            // The light range is exclusive at the top, while the section-status range below
            // includes the maximum section.
            for (int sectionY = lightEngine.getMinLightSection(); sectionY < lightEngine.getMaxLightSection(); sectionY++) {
                SectionPos section = SectionPos.of(pos, sectionY);
                lightEngine.queueSectionData(LightLayer.BLOCK, section, null);
                lightEngine.queueSectionData(LightLayer.SKY, section, null);
            }
            for (int sectionY = owner.getMinSectionY(); sectionY <= owner.getMaxSectionY(); sectionY++) {
                lightEngine.updateSectionStatus(SectionPos.of(pos, sectionY), true);
            }
        });
    }

    /** Packed positions of the chunks the player side holds. */
    public long[] playerChunks() {
        return chunks.keySet().stream().mapToLong(Long::longValue)
                .filter(key -> residency.holds(key, false)).toArray();
    }

    /** Like {@link #releaseVanilla}, but clears the light data immediately. */
    public void releaseForShift(ChunkPos pos) {
        if (residency.forget(pos.pack(), false) || !chunks.containsKey(pos.pack())) return;
        drop(pos);
        LevelLightEngine lightEngine = owner.getLightEngine();
        lightEngine.setLightEnabled(pos, false);
        for (int sectionY = lightEngine.getMinLightSection(); sectionY < lightEngine.getMaxLightSection(); sectionY++) {
            SectionPos section = SectionPos.of(pos, sectionY);
            lightEngine.queueSectionData(LightLayer.BLOCK, section, null);
            lightEngine.queueSectionData(LightLayer.SKY, section, null);
        }
        for (int sectionY = owner.getMinSectionY(); sectionY <= owner.getMaxSectionY(); sectionY++) {
            lightEngine.updateSectionStatus(SectionPos.of(pos, sectionY), true);
        }
    }

    /**
     * Marks the section dirty for this cache's extractor on any light change.
     */
    public void onLightUpdate(LightLayer lightLayer, SectionPos pos) {
        extractor.setSectionDirty(pos.x(), pos.y(), pos.z());
    }

    /**
     * Loading is driven only by packets, so view center and radius changes are ignored.
     */
    public void updateViewCenter(int x, int z) { /* loading does not follow the view */ }
    public void updateViewRadius(int viewDistance) { /* loading does not follow the view */ }

    @Override
    public int getLoadedChunksCount() { return chunks.size(); }

    public String gatherStats() { return "portal sparse: " + chunks.size(); }

    /**
     * Copies are returned so callers can read them while the live sets keep changing under the
     * lock.
     */
    public synchronized LongOpenHashSet addedLoadedChunks() { return currentNotices().added.clone(); }
    public synchronized LongOpenHashSet removedLoadedChunks() { return currentNotices().removed.clone(); }
    public synchronized LongOpenHashSet addedEmptySections() { return currentNotices().empty.clone(); }
    /**
     * The nonempty set holds the sections that stopped being empty, which is what vanilla calls
     * removed empty sections.
     */
    public synchronized LongOpenHashSet removedEmptySections() { return currentNotices().nonempty.clone(); }

    public synchronized void flipUpdateTrackingSets() {
        // Only the current extractor's changes are consumed; all others keep their unread changes.
        currentNotices().clear();
    }

    /**
     * A section lives in only one of a tracker's two sets; the newest state replaces the old one.
     */
    public synchronized void onSectionEmptinessChanged(int x, int y, int z, boolean isEmpty) {
        long pos = SectionPos.asLong(x, y, z);
        for (Notices tracker : notices.values()) {
            (isEmpty ? tracker.nonempty : tracker.empty).remove(pos);
            (isEmpty ? tracker.empty : tracker.nonempty).add(pos);
        }
    }

    /** Drops every held chunk. */
    public void clear() {
        // The loop works on a copy of the positions because drop removes entries from the map.
        for (long pos : positions()) drop(ChunkPos.unpack(pos));
    }

    /**
     * Packed positions of the cached chunks, copied.
     */
    public LongOpenHashSet positions() {
        return new LongOpenHashSet(chunks.keySet().iterator());
    }
}
