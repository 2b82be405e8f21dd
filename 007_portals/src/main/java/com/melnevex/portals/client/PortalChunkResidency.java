package com.melnevex.portals.client;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

/** Bitmask: 1 = player side, 2 = remote side. A chunk is only released when both let go of it. */
public final class PortalChunkResidency {
    /**
     * A chunk with no entry reads as 0, which is the map's default, so it counts as held by
     * neither side.
     */
    private final Long2ByteOpenHashMap owners = new Long2ByteOpenHashMap();

    public void loaded(long chunk, boolean remoteDomain) {
        // Or-ing the bit in keeps the other side's hold, so loading the same chunk twice from one
        // side is harmless.
        owners.put(chunk, (byte) (owners.get(chunk) | (remoteDomain ? 2 : 1)));
    }

    /** Returns true when the other side still holds the chunk. */
    public boolean forget(long chunk, boolean remoteDomain) {
        byte next = (byte) (owners.get(chunk) & ~(remoteDomain ? 2 : 1));
        // An entry whose mask would be zero is removed instead of being stored.
        if (next == 0) owners.remove(chunk);
        else owners.put(chunk, next);
        return next != 0;
    }

    public void remove(long chunk) { owners.remove(chunk); }

    public void handOff(long chunk, boolean remoteDomain) {
        // The mask is overwritten, so any hold by the other side is lost.
        owners.put(chunk, (byte) (remoteDomain ? 2 : 1));
    }

    public boolean holds(long chunk, boolean remoteDomain) {
        return (owners.get(chunk) & (remoteDomain ? 2 : 1)) != 0;
    }
}
