package com.melnevex.portals.stream;

import net.minecraft.server.level.ServerLevel;

/**
 * Ref-counted chunk ticket boundary for the remote fetcher: decides how a held ticket pins a chunk in a level.
 */
public interface ChunkTicketSink {
    /**
     * Acquires one ref-counted hold on {@code chunk} in {@code level}, to be paired with one {@link #release}.
     */
    void acquire(ServerLevel level, long chunk, int ticketLevel);

    /**
     * Releases one ref-counted hold on {@code chunk} in {@code level}.
     */
    void release(ServerLevel level, long chunk, int ticketLevel);

    /**
     * Releases every hold.
     */
    void releaseAll();
}
