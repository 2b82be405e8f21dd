/*
 * Counts packets, bytes, chunk sends and chunk scans against fixed limits, and refuses any
 * reservation that would go past one of them. tryReserve charges one packet and its bytes, and a
 * chunk packet also takes one global and one per-viewer chunk slot. tryScanChunk charges scans
 * separately but uses the same chunk limits as its caps. No method here lowers a counter.
 */
package com.melnevex.portals.stream;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Packet, byte, chunk and scan budget charged before a live-stream packet is
 * sent, with per-viewer caps on chunks and scans.
 */
public final class RemoteStreamBudget {
    private final int maxPackets;
    private final int maxBytes;
    private final int maxChunks;
    private final int maxChunksPerViewer;
    private final Map<UUID, Integer> viewerChunks = new HashMap<>();
    private final Map<UUID, Integer> viewerScans = new HashMap<>();
    private int packets, bytes, chunks, scans;

    public RemoteStreamBudget(int maxPackets, int maxBytes, int maxChunks, int maxChunksPerViewer) {
        if (maxPackets < 1 || maxBytes < 1 || maxChunks < 1 || maxChunksPerViewer < 1) {
            throw new IllegalArgumentException("stream budget limits must be positive");
        }
        this.maxPackets = maxPackets;
        this.maxBytes = maxBytes;
        this.maxChunks = maxChunks;
        this.maxChunksPerViewer = maxChunksPerViewer;
    }

    public boolean tryReserve(UUID viewer, int encodedBytes, boolean chunk) {
        if (viewer == null || encodedBytes < 1 || encodedBytes > this.maxBytes
            || this.packets >= this.maxPackets || this.bytes > this.maxBytes - encodedBytes) {
            return false;
        }
        // Chunk limits are checked before any counter changes, so a refused chunk leaves packets
        // and bytes untouched.
        if (chunk) {
            int viewerCount = this.viewerChunks.getOrDefault(viewer, 0);
            if (this.chunks >= this.maxChunks || viewerCount >= this.maxChunksPerViewer) {
                return false;
            }
            this.chunks++;
            this.viewerChunks.put(viewer, viewerCount + 1);
        }
        this.packets++;
        this.bytes += encodedBytes;
        return true;
    }

    public boolean tryScanChunk(UUID viewer) {
        // Scans have their own counters, so scanning never uses up the chunk-send allowance.
        if (viewer == null || this.scans >= this.maxChunks) {
            return false;
        }
        int viewerCount = this.viewerScans.getOrDefault(viewer, 0);
        if (viewerCount >= this.maxChunksPerViewer) {
            return false;
        }
        this.scans++;
        this.viewerScans.put(viewer, viewerCount + 1);
        return true;
    }

    public int packets() { return this.packets; }
    public int bytes() { return this.bytes; }
    public int chunks() { return this.chunks; }
    public int scans() { return this.scans; }
}
