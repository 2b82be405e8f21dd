package com.melnevex.portals.wrap;

/**
 * Extra operations on a player's chunk sender.
 */
public interface WrapChunkSender {

    /** Queues a chunk to be sent to this player. */
    void melnevex$queue(long key);

    /** Moves the queued chunks along with a shift of the tracking view, in chunks. */
    void melnevex$shift(int dx, int dz);
}
