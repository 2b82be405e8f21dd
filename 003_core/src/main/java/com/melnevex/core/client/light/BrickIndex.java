package com.melnevex.core.client.light;

import it.unimi.dsi.fastutil.longs.Long2IntMap;

import java.util.Arrays;

/**
 * The GPU's way from a section to its brick: an open-addressed hash table of four 16-bit values
 * per entry, the section's x, y and z and the brick's slot (-1 for an empty entry). A section is
 * found at {@link #hash} and the entries after it, at most {@link #longestProbe} steps on.
 */
final class BrickIndex {
    private static final int MIN_ENTRIES = 64;

    private short[] table = new short[MIN_ENTRIES * 4];
    /**
     * For 64 entries the mask is 63.
     */
    private int mask = MIN_ENTRIES - 1;
    private int longestProbe;

    BrickIndex() {
        this.clear();
    }

    /** Entries minus one; the table holds a power of two of entries. */
    int mask() {
        return this.mask;
    }

    /** Four shorts per entry: x, y, z, slot. */
    short[] table() {
        return this.table;
    }

    /** The most entries past its hash any section sits. */
    int longestProbe() {
        return this.longestProbe;
    }

    /** The first entry a section is looked for at. */
    static int hash(int sectionX, int sectionY, int sectionZ) {
        // The products wrap on int overflow, and the caller's & mask keeps the low bits, negative
        // hashes included.
        return sectionX * 73856093 ^ sectionY * 19349663 ^ sectionZ * 83492791;
    }

    void clear() {
        Arrays.fill(this.table, (short) 0);
        for (int entry = 0; entry <= this.mask; entry++) {
            // Slot -1 marks an entry empty; its coordinates stay 0.
            this.table[entry * 4 + 3] = -1;
        }
        this.longestProbe = 0;
    }

    /** Rebuilds the table from section to slot, at most half full. */
    void rebuild(Long2IntMap bricks) {
        int entries = MIN_ENTRIES;
        // The table is kept at most half full. For example, 40 bricks give 128 entries, since 64 <
        // 80.
        while (entries < bricks.size() * 2) {
            entries <<= 1;
        }
        // The table is reallocated only when its size changes; otherwise it is cleared in place.
        if (entries * 4 != this.table.length) {
            this.table = new short[entries * 4];
        }
        this.mask = entries - 1;
        this.clear();
        for (Long2IntMap.Entry brick : bricks.long2IntEntrySet()) {
            long section = brick.getLongKey();
            int x = LightVolume.sectionX(section);
            int y = LightVolume.sectionY(section);
            int z = LightVolume.sectionZ(section);
            int at = hash(x, y, z) & this.mask;
            int probe = 0;
            // Linear probing. It always finds a free entry because the table is at most half full.
            while (this.table[at * 4 + 3] != -1) {
                at = (at + 1) & this.mask;
                probe++;
            }
            // Every value is cut to 16 bits. Slots stay below 8192, so they fit.
            this.table[at * 4] = (short) x;
            this.table[at * 4 + 1] = (short) y;
            this.table[at * 4 + 2] = (short) z;
            this.table[at * 4 + 3] = (short) brick.getIntValue();
            // A GPU lookup that probes this many entries past the hash without a match can stop.
            this.longestProbe = Math.max(this.longestProbe, probe);
        }
    }
}
