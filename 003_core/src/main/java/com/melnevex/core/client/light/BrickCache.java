package com.melnevex.core.client.light;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.Arrays;

/**
 * The lit sections of a {@link LightVolume} baked into bricks ({@link Bricks}): a CPU mirror per
 * brick slot, the slots written since the last upload, and the {@link BrickIndex} the GPU looks
 * sections up in. A section whose brick holds no light gives its slot back.
 */
final class BrickCache {
    /**
     * One brick is 18^3 = 5832 bytes: 16 cells plus a one-cell border on each side.
     */
    private static final int BYTES = 18 * 18 * 18;
    /** The most bricks held; past this, new lit sections wait and {@link #takeFull} reports it. */
    private static final int MAX_BRICKS = 8192;

    private final Long2IntOpenHashMap bricks = new Long2IntOpenHashMap();
    /**
     * mirrors grows by doubling, and capacity() reports its length. Slots at or above used hold
     * null.
     */
    private byte[][] mirrors = new byte[64][];
    /** Slots handed out so far; slots below this may be free again. */
    private int used;
    /**
     * A stack of released slots; allocate takes from it before handing out new ones.
     */
    private int[] free = new int[64];
    private int freeCount;
    private int[] uploads = new int[64];
    private int uploadCount;
    private final LongOpenHashSet changed = new LongOpenHashSet();
    private final BrickIndex index = new BrickIndex();
    private boolean indexChanged = true;
    private boolean full;
    private final byte[] scratch = new byte[BYTES];

    BrickCache() {
        // -1 means "no brick" for get, which apply and brickOf rely on.
        this.bricks.defaultReturnValue(-1);
    }

    /** Re-bakes every brick the volume marked dirty. */
    void apply(LightVolume volume) {
        // uploads and changed describe only the latest apply. They are reset even when nothing is
        // dirty.
        this.uploadCount = 0;
        this.changed.clear();
        LongOpenHashSet dirty = volume.dirtyBricks();
        if (dirty.isEmpty()) {
            return;
        }
        // Packing may load sections, which can dirty more bricks; those wait for the next apply.
        long[] sections = dirty.toLongArray();
        dirty.clear();
        for (long section : sections) {
            boolean lit = volume.packBrick(section, this.scratch, 0);
            int slot = this.bricks.get(section);
            if (lit) {
                if (slot < 0) {
                    slot = this.allocate();
                    // With no slot free, full stays set until takeFull reads it. The section is
                    // not put back into dirty.
                    if (slot < 0) {
                        this.full = true;
                        continue;
                    }
                    this.bricks.put(section, slot);
                    // Only adding or removing a section changes the index; re-baking a held slot
                    // does not.
                    this.indexChanged = true;
                }
                // scratch is overwritten by every packBrick, so its bytes are copied out before
                // the next section.
                System.arraycopy(this.scratch, 0, this.mirrors[slot], 0, BYTES);
                this.addUpload(slot);
                this.changed.add(section);
            } else if (slot >= 0) {
                this.bricks.remove(section);
                // A brick with no light gives its slot back. Its mirror keeps the old bytes until
                // the slot is handed out again.
                this.release(slot);
                this.indexChanged = true;
                this.changed.add(section);
            }
        }
        if (this.indexChanged) {
            // The whole index is rebuilt. indexChanged stays true until takeIndexChanged reads it.
            this.index.rebuild(this.bricks);
        }
    }

    private int allocate() {
        if (this.freeCount > 0) {
            return this.free[--this.freeCount];
        }
        // At MAX_BRICKS, -1 tells apply that the section gets no slot.
        if (this.used == MAX_BRICKS) {
            return -1;
        }
        if (this.used == this.mirrors.length) {
            // Doubling from 64 reaches 8192 after seven steps, so mirrors never grows past
            // MAX_BRICKS.
            this.mirrors = Arrays.copyOf(this.mirrors, this.mirrors.length * 2);
        }
        this.mirrors[this.used] = new byte[BYTES];
        return this.used++;
    }

    private void release(int slot) {
        if (this.freeCount == this.free.length) {
            this.free = Arrays.copyOf(this.free, this.free.length * 2);
        }
        // free never holds more slots than used.
        this.free[this.freeCount++] = slot;
    }

    private void addUpload(int slot) {
        if (this.uploadCount == this.uploads.length) {
            this.uploads = Arrays.copyOf(this.uploads, this.uploads.length * 2);
        }
        this.uploads[this.uploadCount++] = slot;
    }

    /** Whether a lit section found no slot since last asked. */
    boolean takeFull() {
        boolean was = this.full;
        this.full = false;
        return was;
    }

    /** Whether the index changed since last asked. */
    boolean takeIndexChanged() {
        boolean was = this.indexChanged;
        this.indexChanged = false;
        return was;
    }

    /** Slots the GPU pool must hold. */
    int capacity() {
        return this.mirrors.length;
    }

    /** Slots handed out so far (slots from 0 below this have a mirror). */
    int used() {
        return this.used;
    }

    byte[] mirror(int slot) {
        return this.mirrors[slot];
    }

    /** Slots baked by the last {@link #apply}; the first {@link #uploadCount} are valid. */
    int[] uploads() {
        return this.uploads;
    }

    int uploadCount() {
        return this.uploadCount;
    }

    BrickIndex index() {
        return this.index;
    }

    /** Bricks held. */
    int size() {
        return this.bricks.size();
    }

    /** Section to slot of every brick held. */
    ObjectSet<Long2IntMap.Entry> bricks() {
        return this.bricks.long2IntEntrySet();
    }

    /** Sections whose brick was baked or dropped by the last {@link #apply}. */
    LongOpenHashSet changed() {
        return this.changed;
    }

    /** The slot of a section's brick, or -1. */
    int brickOf(long section) {
        return this.bricks.get(section);
    }

    void clear() {
        this.bricks.clear();
        // Mirrors are dropped but the array keeps its length, so capacity() does not shrink.
        Arrays.fill(this.mirrors, null);
        this.used = 0;
        this.freeCount = 0;
        this.uploadCount = 0;
        this.changed.clear();
        this.index.clear();
        // Set so the caller uploads the now empty index.
        this.indexChanged = true;
        this.full = false;
    }
}
