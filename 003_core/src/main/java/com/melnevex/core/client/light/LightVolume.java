/*
 * Computes block light over a sparse set of 16x16x16 sections that are loaded on demand through
 * Media. Each cell has a level byte and a medium byte, kept in parallel arrays indexed by slot.
 * Callers queue work with setSources, blockChanged, sectionChanged, columnChanged or
 * requestRebuild, then call update. Update either relights everything from the emission map or
 * replays the queued cell checks as a decrease pass followed by a level-bucketed increase pass.
 * Each slot whose levels a pass writes is snapshotted first, and finish diffs the snapshots to
 * keep lit counts, dirtyBricks and the mouth exits map current; packBrick then reads the settled
 * levels into bordered 18x18x18 blocks.
 */
package com.melnevex.core.client.light;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class LightVolume {

    // Level cells hold the light level in the low nibble and the opaque flag in bit 7.
    // Medium cells hold the dampening in the low nibble plus the SHAPED, MOUTH and OPAQUE flags.
    // Emission levels are kept apart, in the per-section sources arrays.
    public static final int MAX_LEVEL = 15;
    /** Cells in a section. */
    public static final int CELLS = 4096;
    /** Mask of the dampening bits in a medium byte. */
    public static final int DAMPENING = 15;
    public static final int SHAPED = 1 << 4;
    public static final int MOUTH = 1 << 5;
    public static final int OPAQUE = 1 << 7;

    public static final int LEVEL = 0xf;

    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int NORTH = 2;
    public static final int SOUTH = 3;
    public static final int WEST = 4;
    public static final int EAST = 5;

    /**
     * Marks a link whose neighbour has not been looked up yet. It is also the default return of
     * slotOf, so an unknown section reads as -1, and slotFor returns it when a load is refused.
     */
    private static final int UNRESOLVED = -1;
    /**
     * Marks a link whose section Media refused to load. It stays cached until the link is reset to
     * UNRESOLVED, so the load is not retried on every spread.
     */
    private static final int ABSENT = -2;

    /**
     * Bit 31 of an increase entry, set when the cell must first be raised to its own emission
     * level. Positions fit in bits 0 to 30, so the flag makes the entry negative, and
     * propagateIncreases tests it with entry < 0.
     */
    private static final int EMISSION = 0x80000000;

    /**
     * Live section count above which finish calls evict; eviction then stops once half of this,
     * 512, remains.
     */
    private static final int SOFT_CAPACITY = 1024;
    /**
     * Number of epochs a section must go unused before evict may drop it; update and rebuild each
     * advance epoch by one.
     */
    private static final int EVICT_AGE = 600;

    /** Long view over a byte array, for the wide compares over packed sections. */
    private static final VarHandle LONGS = MethodHandles.byteArrayViewVarHandle(long[].class,
            ByteOrder.LITTLE_ENDIAN);

    /** The level nibble in each byte lane. */
    private static final long LEVELS8 = MAX_LEVEL * 0x0101010101010101L;

    /** The low seven bits in each byte lane. */
    private static final long LOW7 = 0x7f7f7f7f7f7f7f7fL;

    /** The opaque bit in each byte lane. */
    private static final long HIGH8 = OPAQUE * 0x0101010101010101L;

    /**
     * Fills a section's medium on demand; a false return leaves that section absent.
     */
    private final Media source;
    private final Occlusion occlusion;

    public interface Media {
        boolean load(int sectionX, int sectionY, int sectionZ, SectionData target);
    }

    public interface Occlusion {
        /** Whether light passing from shape fromShape into shape toShape through direction is blocked. */
        boolean occludes(int fromShape, int toShape, int direction);
    }

    /**
     * Target that Media.load fills. A single instance is reused for every load, so slotFor copies
     * shapes and mouths out of it before the next load.
     */
    public static final class SectionData {
        /**
         * Set by slotFor to the slot's own medium array before each load, so the loader writes
         * medium bytes in place.
         */
        public byte[] medium;
        /**
         * Shape per cell index, read only when shaped is true.
         */
        public final int[] shapes = new int[CELLS];
        public boolean shaped;
        /**
         * Mouth cells as cell keys; their settled levels are published into exits.
         */
        public final LongArrayList mouths = new LongArrayList();
    }

    /** Consumer for {@link #forEachLit}. */
    interface LitCell {
        void accept(long cell, int level);
    }

    /**
     * The single load target; slotFor resets medium, shaped and mouths before each load.
     */
    private final SectionData loading = new SectionData();

    // Resident sections, handle by index. Slots are recycled, never shrunk.
    private long[] keys = new long[64];
    /**
     * Level bytes per slot, indexed by index(). Like media, a released slot keeps this array, and
     * slotFor refills it when the slot is reused.
     */
    private byte[][] levels = new byte[64][];
    private byte[][] media = new byte[64][];
    /**
     * Emission level per cell. It is allocated only while the slot has at least one emitter, drawn
     * from and returned to the spare pool.
     */
    private byte[][] sources = new byte[64][];
    /**
     * Shape ids per cell, or null when the section has no shaped cells; it is read only for cells
     * whose medium has SHAPED.
     */
    private int[][] shapes = new int[64][];
    /**
     * Mouth cells of the slot as cell keys, or null when the load reported none.
     */
    private long[][] mouths = new long[64][];
    /**
     * Six cached neighbour slots per slot, at slot * 6 + direction, each holding a slot number,
     * UNRESOLVED or ABSENT. Opposite directions differ only in bit 0, so d ^ 1 reverses a
     * direction.
     */
    private int[] links = new int[64 * 6];
    /**
     * Number of cells with a non-zero level, refreshed by finish; litTotal is their sum over live
     * slots.
     */
    private int[] lit = new int[64];
    /**
     * Number of emission cells in the slot; when it reaches zero, the sources array goes back to
     * the pool.
     */
    private int[] emitters = new int[64];
    /**
     * Epoch of the slot's last slotFor hit or load, compared by evict.
     */
    private int[] lastUsed = new int[64];
    private boolean[] live = new boolean[64];
    // The level array before this update touched it, or null when it did not.
    private byte[][] before = new byte[64][];

    /**
     * High-water mark of slots handed out. Dead slots can sit below it, so every loop up to it
     * checks live.
     */
    private int slotCount;
    /**
     * Freed slot numbers, reused last-in-first-out by allocate.
     */
    private int[] free = new int[64];
    private int freeCount;
    private int liveCount;
    /**
     * Maps section keys to slots, and holds only live sections.
     */
    private final Long2IntOpenHashMap slotOf = new Long2IntOpenHashMap();

    /**
     * Zero means nothing is lit anywhere, which lets level() and blockChanged skip their lookups
     * and brick marking.
     */
    private int litTotal;
    private int epoch;

    /**
     * Bounds of every section loaded since liveCount was last zero. Release does not shrink them,
     * so they can cover more than the live set.
     */
    private int minX = Integer.MAX_VALUE;
    private int maxX = Integer.MIN_VALUE;
    private int minY = Integer.MAX_VALUE;
    private int maxY = Integer.MIN_VALUE;
    private int minZ = Integer.MAX_VALUE;
    private int maxZ = Integer.MIN_VALUE;

    /**
     * Current emitting cell to level. setSources fills nextEmission and swaps the two, so neither
     * map is reallocated.
     */
    private Long2IntOpenHashMap emission = new Long2IntOpenHashMap();
    private Long2IntOpenHashMap nextEmission = new Long2IntOpenHashMap();

    /**
     * Cells queued for the next update, duplicates allowed.
     */
    private long[] checks = new long[64];
    private int checkCount;

    // Decrease queue, position and the level being cleared. Removals drain before anything lights.
    private int[] decrease = new int[512];
    /**
     * Ints in use in decrease. Each entry is two ints: the position (slot << 12 | index) and the
     * level being cleared.
     */
    private int decreaseCount;

    // Increase buckets by level, so waves advance one level at a time.
    private final int[][] buckets = new int[MAX_LEVEL + 1][];
    /**
     * Fill of each increase bucket. An entry is a position, possibly carrying EMISSION, waiting to
     * spread at that bucket's level.
     */
    private final int[] bucketSize = new int[MAX_LEVEL + 1];

    /**
     * Slots snapshotted into before during the current pass, in the order they were first written.
     */
    private int[] touched = new int[64];
    private int touchedCount;
    /**
     * Pool of 4096-byte arrays shared by level snapshots and sources arrays.
     */
    private byte[][] spare = new byte[16][];
    private int spareCount;

    /**
     * Set by section, column and emitter changes, and consumed by the next update in place of the
     * incremental pass.
     */
    private boolean rebuildPending;

    /**
     * Section keys whose packed brick may no longer match the current levels or opaque bits.
     */
    private final LongOpenHashSet dirtyBricks = new LongOpenHashSet();
    /**
     * Mouth cell to current level; a cell that goes dark is removed rather than stored as 0.
     */
    private final Long2IntOpenHashMap exits = new Long2IntOpenHashMap();
    private boolean exitsChanged;

    /** Slot per brick of the 3x3x3 around one section, reused by {@link #packBrick}. */
    private final int[] around = new int[27];

    /** Per region of a cell (low, middle or high on each axis), the around offsets
        (bit = around(ox, oy, oz)) whose bricks read that cell. */
    private static final int[] REGION_BRICKS = new int[27];

    static {
        // On each axis the region is 0 for local coordinate 0, 2 for 15 and 1 in between, as
        // region() computes. For example, region 0, the corner cell (0, 0, 0), is read by 8
        // bricks, while region 13, any interior cell, is read only by the centre brick, bit 13.
        for (int region = 0; region < 27; region++) {
            int rx = region % 3, ry = region / 3 % 3, rz = region / 9;
            int reader = 0;
            for (int oz = -1; oz <= 1; oz++) {
                for (int oy = -1; oy <= 1; oy++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        if (reaches(rx, ox) && reaches(ry, oy) && reaches(rz, oz)) {
                            reader |= 1 << around(ox, oy, oz);
                        }
                    }
                }
            }
            REGION_BRICKS[region] = reader;
        }
    }

    /**
     * True when the brick at this offset on one axis reads cells of the region: the own brick
     * always, the lower neighbour only region 0 and the upper neighbour only region 2.
     */
    private static boolean reaches(int region, int offset) {
        return offset == 0 || offset == -1 && region == 0 || offset == 1 && region == 2;
    }

    /**
     * Sets the map defaults the code relies on. slotOf yields UNRESOLVED for an unknown section,
     * and the integer maps yield 0, so an absent emitter or exit reads as level 0.
     */
    public LightVolume(Media source, Occlusion occlusion) {
        this.source = source;
        this.occlusion = occlusion;
        this.slotOf.defaultReturnValue(UNRESOLVED);
        this.emission.defaultReturnValue(0);
        this.nextEmission.defaultReturnValue(0);
        this.exits.defaultReturnValue(0);
        for (int level = 0; level <= MAX_LEVEL; level++) {
            this.buckets[level] = new int[64];
        }
    }

    /**
     * Packs x and z into 26 bits each (bits 38 to 63 and 12 to 37) and y into the low 12 bits. The
     * getters sign-extend, so y round-trips for -2048 to 2047. For example, cell(-1, 5, 3) puts 26
     * one-bits on top, and the arithmetic shift in cellX turns them back into -1.
     */
    public static long cell(int x, int y, int z) {
        return (long) (x & 67108863) << 38 | y & 4095 | (long) (z & 67108863) << 12;
    }

    public static int cellX(long cell) {
        return (int) (cell >> 38);
    }

    public static int cellY(long cell) {
        return (int) (cell << 52 >> 52);
    }

    public static int cellZ(long cell) {
        return (int) (cell << 26 >> 38);
    }

    /**
     * Section keys use 22 bits for x at bit 42, 22 for z at bit 20 and the low 20 bits for y, each
     * sign-extended back by its getter.
     */
    public static long section(int sectionX, int sectionY, int sectionZ) {
        return (long) (sectionX & 4194303) << 42 | sectionY & 1048575 | (long) (sectionZ & 4194303) << 20;
    }

    public static int sectionX(long section) {
        return (int) (section >> 42);
    }

    public static int sectionY(long section) {
        return (int) (section << 44 >> 44);
    }

    public static int sectionZ(long section) {
        return (int) (section << 22 >> 42);
    }

    /**
     * The arithmetic shift by 4 floors, so cell x -1 falls in section -1, not 0.
     */
    public static long sectionOf(long cell) {
        return section(cellX(cell) >> 4, cellY(cell) >> 4, cellZ(cell) >> 4);
    }

    /**
     * Y-major index: a y step is 256, a z step 16 and an x step 1. The & 15 wraps negative
     * coordinates into their section; x -1 gives 15.
     */
    public static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }

    private static int indexOf(long cell) {
        return index(cellX(cell), cellY(cell), cellZ(cell));
    }

    /** Brick offset in the 3x3x3, (ox, oy, oz) each in -1..1, ordered as in {@link #packBrick}. */
    private static int around(int ox, int oy, int oz) {
        // For example, (-1, 0, 1) gives 0 + 3 + 18 = 21, and the centre (0, 0, 0) is 13.
        return (ox + 1) + 3 * (oy + 1) + 9 * (oz + 1);
    }

    /**
     * Never loads a section: an absent section reads as 0, and when litTotal is 0 the map lookup
     * is skipped.
     */
    public int level(int x, int y, int z) {
        if (litTotal == 0) {
            return 0;
        }
        int slot = slotOf.get(section(x >> 4, y >> 4, z >> 4));
        return slot < 0 ? 0 : levels[slot][index(x, y, z)] & LEVEL;
    }

    public boolean dark() {
        return litTotal == 0;
    }

    public int sections() {
        return liveCount;
    }

    public int litSections() {
        int count = 0;
        for (int slot = 0; slot < slotCount; slot++) {
            if (live[slot] && lit[slot] > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Visits every lit cell of every resident section.
     */
    void forEachLit(LitCell consumer) {
        // Slots counted unlit at the last finish are skipped along with dead ones.
        for (int slot = 0; slot < slotCount; slot++) {
            if (!live[slot] || lit[slot] == 0) {
                continue;
            }
            byte[] cells = levels[slot];
            for (int i = 0; i < CELLS; i++) {
                int level = cells[i] & LEVEL;
                if (level != 0) {
                    consumer.accept(cellAt(slot, i), level);
                }
            }
        }
    }

    public LongOpenHashSet dirtyBricks() {
        return dirtyBricks;
    }

    public Long2IntOpenHashMap exits() {
        return exits;
    }

    public boolean takeExitsChanged() {
        boolean changed = exitsChanged;
        exitsChanged = false;
        return changed;
    }

    /** Replaces the resolved set of emitting cells and how hard each emits, taking effect at the next update. */
    public void setSources(long[] cells, int[] levels, int count) {
        // Duplicate cells keep their highest level, levels above 15 clamp to 15, and levels of 0
        // or less are dropped. For example, entries (c, 20) and (c, 7) leave c at 15.
        Long2IntOpenHashMap next = nextEmission;
        next.clear();
        for (int i = 0; i < count; i++) {
            int level = Math.min(MAX_LEVEL, levels[i]);
            if (level > 0) {
                long cell = cells[i];
                if (next.get(cell) < level) {
                    next.put(cell, level);
                }
            }
        }
        Long2IntOpenHashMap old = emission;
        // Cells that no longer emit get level 0 and one fewer emitter in their section.
        for (var entry : old.long2IntEntrySet()) {
            long cell = entry.getLongKey();
            if (!next.containsKey(cell)) {
                sourceChanged(cell, 0, -1);
            }
        }
        // A cell new to the map adds an emitter. A kept cell with a new level keeps the count and
        // only rewrites its source byte.
        for (var entry : next.long2IntEntrySet()) {
            long cell = entry.getLongKey();
            int was = old.get(cell);
            if (was != entry.getIntValue()) {
                sourceChanged(cell, entry.getIntValue(), was == 0 ? 1 : 0);
            }
        }
        emission = next;
        nextEmission = old;
    }

    /**
     * Keeps a resident section's sources array in step with the map, and always queues a check. A
     * non-resident section is left alone, because when the check loads it, slotFor rebuilds its
     * sources from emission.
     */
    private void sourceChanged(long cell, int level, int emitterDelta) {
        addCheck(cell);
        int slot = slotOf.get(sectionOf(cell));
        if (slot < 0) {
            return;
        }
        emitters[slot] += emitterDelta;
        // At zero emitters the whole array is pooled, so a slot without emitters always has null
        // sources.
        if (emitters[slot] == 0) {
            dropSources(slot);
        } else {
            if (sources[slot] == null) {
                sources[slot] = spareArray(true);
            }
            sources[slot][indexOf(cell)] = (byte) level;
        }
    }

    /** Reflects a block change in the medium. The level settles on the next update. */
    public void blockChanged(int x, int y, int z, int medium, int shape) {
        // Non-resident sections are ignored; they take their medium from Media when they are
        // loaded.
        int slot = slotOf.get(section(x >> 4, y >> 4, z >> 4));
        if (slot < 0) {
            return;
        }
        int index = index(x, y, z);
        byte[] cells = media[slot];
        // Mouth cells keep the medium they were loaded with, and changes to them are dropped.
        if ((cells[index] & MOUTH) != 0) {
            return;
        }

        int oldShape = shapes[slot] == null ? 0 : shapes[slot][index];
        // Nothing to do when both the medium byte and the effective shape match; an unshaped
        // medium compares against shape 0.
        if (cells[index] == (byte) medium && oldShape == ((medium & SHAPED) != 0 ? shape : 0)) {
            return;
        }
        // Compared before the write, because only a flip of bit 7 changes what packed bricks show
        // next to the level.
        boolean opaqueChanged = ((cells[index] ^ medium) & OPAQUE) != 0;
        cells[index] = (byte) medium;
        if ((medium & SHAPED) != 0) {
            if (shapes[slot] == null) {
                shapes[slot] = new int[CELLS];
            }
            shapes[slot][index] = shape;
        } else if (shapes[slot] != null) {
            shapes[slot][index] = 0;
        }

        // Mirror the opaque bit into the level array and mark the bricks that read this cell.
        if (opaqueChanged) {
            byte[] levelCells = levels[slot];
            levelCells[index] = (byte) ((levelCells[index] & LEVEL) | (medium & OPAQUE));
            if (litTotal > 0) {
                // For example, a cell at local (0, 7, 15) is region 0 + 3 + 18 = 21, which the
                // bricks at x offsets -1 and 0 and z offsets 0 and 1 read: four bricks.
                int bricks = REGION_BRICKS[region(x & 15) + 3 * region(y & 15) + 9 * region(z & 15)];
                long key = keys[slot];
                for (int bit = 0; bit < 27; bit++) {
                    if ((bricks & (1 << bit)) != 0) {
                        dirtyBricks.add(aroundKey(key, bit));
                    }
                }
            }
        }
        // No check is queued while nothing is lit and no cell emits, since no level could move.
        if (litTotal > 0 || !emission.isEmpty()) {
            addCheck(cell(x, y, z));
        }
    }

    private static int region(int local) {
        return local == 0 ? 0 : local == 15 ? 2 : 1;
    }

    /**
     * Drops the resident copy of a section so that it reloads on next use. Whenever the section, a
     * resident neighbour, or an emitter inside it held light, repair falls back to a full rebuild.
     */
    public void sectionChanged(int sectionX, int sectionY, int sectionZ) {
        long key = section(sectionX, sectionY, sectionZ);
        int slot = slotOf.get(key);
        if (slot >= 0) {
            // The section is dropped; if it held light or emitters, everything is rebuilt.
            if (lit[slot] > 0 || emitters[slot] > 0) {
                rebuildPending = true;
            }
            if (lit[slot] > 0) {
                markAround(key);
            }
            release(slot);
        }
        // Neighbours forget their link to this key even when the section was not resident, so a
        // cached ABSENT is retried.
        for (int d = 0; d < 6; d++) {
            int neighbour = slotOf.get(offset(key, d));
            if (neighbour >= 0) {
                links[neighbour * 6 + (d ^ 1)] = UNRESOLVED;
                if (lit[neighbour] > 0) {
                    rebuildPending = true;
                }
            }
        }
        if (!emission.isEmpty()) {
            for (long cell : emission.keySet()) {
                if (sectionOf(cell) == key) {
                    rebuildPending = true;
                }
            }
        }
    }

    /** Invalidates every section of a chunk column within the resident bounds. */
    public void columnChanged(int chunkX, int chunkZ) {
        // Emitters in the column force a rebuild even when the column lies outside the resident
        // bounds.
        if (!emission.isEmpty()) {
            for (long cell : emission.keySet()) {
                if (cellX(cell) >> 4 == chunkX && cellZ(cell) >> 4 == chunkZ) {
                    rebuildPending = true;
                }
            }
        }
        // The one-section margin lets a column just outside the resident area reset the neighbour
        // links that point into it.
        if (liveCount == 0 || chunkX < minX - 1 || chunkX > maxX + 1 || chunkZ < minZ - 1 || chunkZ > maxZ + 1) {
            return;
        }
        for (int sectionY = minY - 1; sectionY <= maxY + 1; sectionY++) {
            sectionChanged(chunkX, sectionY, chunkZ);
        }
    }

    /** Schedules a full recompute at the next update. */
    public void requestRebuild() {
        rebuildPending = true;
    }

    /**
     * Releases every live slot and marks the bricks around lit ones, then forgets all emission and
     * queued checks. Sections reload on demand afterwards.
     */
    public void clear() {
        for (int slot = 0; slot < slotCount; slot++) {
            if (live[slot]) {
                if (lit[slot] > 0) {
                    markAround(keys[slot]);
                }
                release(slot);
            }
        }
        emission.clear();
        checkCount = 0;
        rebuildPending = false;
        if (!exits.isEmpty()) {
            exits.clear();
            exitsChanged = true;
        }
    }

    /**
     * The order matters. Every check runs before the decrease pass, and all decreases drain before
     * any increase, so no wave spreads from a cell that is about to be cleared. A pending rebuild
     * replaces the whole pass and discards the queued checks.
     */
    public void update() {
        epoch++;
        if (rebuildPending) {
            rebuild();
            return;
        }
        if (checkCount == 0) {
            return;
        }
        for (int i = 0; i < checkCount; i++) {
            check(checks[i]);
        }
        checkCount = 0;
        propagateDecreases();
        propagateIncreases();
        finish();
    }

    /** Throws every level out and lights the graph from the current emission. */
    public void rebuild() {
        // Queued checks and decreases are discarded, because the relight from emission supersedes
        // them.
        epoch++;
        rebuildPending = false;
        checkCount = 0;
        decreaseCount = 0;

        // Lit sections lose their levels but keep their opaque bits.
        for (int slot = 0; slot < slotCount; slot++) {
            // touch runs before keepOpaque so that finish diffs against the old levels. Slots
            // counted unlit already hold only opaque bits.
            if (live[slot] && lit[slot] != 0) {
                touch(slot);
                keepOpaque(levels[slot]);
            }
        }
        // Loads each emitter's section first; emitters in sections that Media refuses are skipped
        // below.
        for (long cell : emission.keySet()) {
            slotFor(sectionOf(cell), true);
        }
        // Dropping every sources array before re-adding keeps emitters from being counted twice,
        // since slotFor has already added sources for the sections it just loaded.
        for (int slot = 0; slot < slotCount; slot++) {
            if (live[slot]) {
                dropSources(slot);
            }
        }
        for (var entry : emission.long2IntEntrySet()) {
            long cell = entry.getLongKey();
            int slot = slotOf.get(sectionOf(cell));
            if (slot < 0) {
                continue;
            }
            addSource(slot, cell, entry.getIntValue());
            push(entry.getIntValue(), (slot << 12) | indexOf(cell) | EMISSION);
        }
        propagateIncreases();
        finish();
    }

    /**
     * Doubles the queue when full; checks are kept until update runs them.
     */
    private void addCheck(long cell) {
        if (checkCount == checks.length) {
            checks = Arrays.copyOf(checks, checkCount * 2);
        }
        checks[checkCount++] = cell;
    }

    /**
     * Re-evaluates one cell after its source or medium changed, loading its section if needed.
     */
    private void check(long cell) {
        int slot = slotFor(sectionOf(cell), true);
        if (slot < 0) {
            return;
        }
        int index = indexOf(cell);
        byte[] here = sources[slot];
        int source = here == null ? 0 : here[index];
        byte[] cells = levels[slot];
        int old = cells[index] & LEVEL;
        int position = (slot << 12) | index;

        // When the cell holds more than its own source gives, its level is zeroed (the opaque bit
        // stays) and everything lit through it is drained. For example, old 9 with source 4 clears
        // the cell, queues a decrease at 9 and re-seeds 4 as emission. Otherwise the decrease at 0
        // clears nothing, but drain requeues every lit neighbour at its own level, so light flows
        // back in.
        if (source < old) {
            if (before[slot] == null) {
                touch(slot);
            }
            cells[index] &= ~0x7f;
            pushDecrease(position, old);
        } else {
            // Let the neighbours spread back into this cell.
            pushDecrease(position, 0);
        }
        if (source > 0) {
            push(source, position | EMISSION);
        }
    }

    /**
     * Each entry takes two ints, so there must be room for both.
     */
    private void pushDecrease(int position, int oldLevel) {
        if (decreaseCount + 2 > decrease.length) {
            decrease = Arrays.copyOf(decrease, decrease.length * 2);
        }
        decrease[decreaseCount++] = position;
        decrease[decreaseCount++] = oldLevel;
    }

    /**
     * Buckets are indexed by level 1 to 15; callers push only positive levels.
     */
    private void push(int level, int entry) {
        int size = bucketSize[level];
        int[] bucket = buckets[level];
        if (size == bucket.length) {
            buckets[level] = bucket = Arrays.copyOf(bucket, size * 2);
        }
        bucket[size] = entry;
        bucketSize[level] = size + 1;
    }

    /**
     * Clears levels that sat above what survives. Emitters re-enter as increase sources on the way out.
     */
    private void propagateDecreases() {
        // The bound is re-read on every pass, so decreases that drain queues during the loop are
        // handled in the same call, breadth-first.
        for (int i = 0; i < decreaseCount; i += 2) {
            int position = decrease[i];
            int oldLevel = decrease[i + 1];
            // The position packs slot << 12 | index, and x, z and y come back as the nibbles of
            // index.
            int slot = position >>> 12;
            int index = position & 4095;
            byte[] cells = levels[slot];
            int x = index & 15;
            int z = index >>> 4 & 15;
            int y = index >>> 8;

            if (y > 0) {
                drain(slot, cells, index - 256, oldLevel);
            } else {
                // At a section face, the neighbour's index is the same cell with that coordinate
                // wrapped. Going down from y 0 sets y to 15 with | 0xf00, going up clears it with
                // & 0x0ff, and z and x work the same way with their masks.
                drainAcross(slot, DOWN, index | 0xf00, oldLevel);
            }
            if (y < 15) {
                drain(slot, cells, index + 256, oldLevel);
            } else {
                drainAcross(slot, UP, index & 0x0ff, oldLevel);
            }
            if (z > 0) {
                drain(slot, cells, index - 16, oldLevel);
            } else {
                drainAcross(slot, NORTH, index | 0x0f0, oldLevel);
            }
            if (z < 15) {
                drain(slot, cells, index + 16, oldLevel);
            } else {
                drainAcross(slot, SOUTH, index & 0xf0f, oldLevel);
            }
            if (x > 0) {
                drain(slot, cells, index - 1, oldLevel);
            } else {
                drainAcross(slot, WEST, index | 0x00f, oldLevel);
            }
            if (x < 15) {
                drain(slot, cells, index + 1, oldLevel);
            } else {
                drainAcross(slot, EAST, index & 0xff0, oldLevel);
            }
        }
        decreaseCount = 0;
    }

    /**
     * Crossing loads the neighbour if needed, and an ABSENT neighbour is skipped.
     */
    private void drainAcross(int slot, int direction, int index, int oldLevel) {
        int next = link(slot, direction);
        if (next >= 0) {
            drain(next, levels[next], index, oldLevel);
        }
    }

    /**
     * A neighbour dimmer than the cleared level may have been lit through it. It is cleared and
     * drained further unless its own source covers its level, and its source re-enters as
     * emission. A neighbour at or above the cleared level has another supply and is queued to
     * spread back. For example, when 8 is cleared, a neighbour at 7 is cleared and one at 9 is
     * requeued at 9.
     */
    private void drain(int slot, byte[] cells, int index, int oldLevel) {
        int level = cells[index] & LEVEL;
        if (level == 0) {
            return;
        }
        int position = (slot << 12) | index;
        if (level < oldLevel) {
            byte[] here = sources[slot];
            int source = here == null ? 0 : here[index];
            if (before[slot] == null) {
                touch(slot);
            }
            cells[index] &= ~0x7f;
            if (source < level) {
                pushDecrease(position, level);
            }
            if (source > 0) {
                push(source, position | EMISSION);
            }
        } else {
            push(level, position);
        }
    }

    /**
     * Buckets run from 15 down. light only ever pushes a strictly lower level, so each bucket is
     * complete by the time it is reached.
     */
    private void propagateIncreases() {
        for (int level = MAX_LEVEL; level >= 1; level--) {
            int[] bucket = buckets[level];
            int size = bucketSize[level];
            for (int i = 0; i < size; i++) {
                int entry = bucket[i];
                // Strips EMISSION to recover the position.
                int position = entry & 0x7fffffff;
                int slot = position >>> 12;
                int index = position & 4095;
                byte[] cells = levels[slot];
                int stored = cells[index] & LEVEL;

                // An emission entry first raises its own cell to its level.
                if (entry < 0 && stored < level) {
                    if (before[slot] == null) {
                        touch(slot);
                    }
                    cells[index] = (byte) ((cells[index] & OPAQUE) | level);
                    stored = level;
                }
                // An entry whose cell no longer holds its level was overtaken by a brighter wave
                // and is skipped. Level 1 cannot lift any neighbour.
                if (stored == level && level > 1) {
                    spread(slot, cells, index, level);
                }
            }
            bucketSize[level] = 0;
        }
    }

    /**
     * Offers the level to all six neighbours, wrapping across faces the same way the decrease pass
     * does.
     */
    private void spread(int slot, byte[] cells, int index, int level) {
        byte[] medium = media[slot];
        int from = medium[index];
        int x = index & 15;
        int z = index >>> 4 & 15;
        int y = index >>> 8;

        if (y > 0) {
            light(slot, index, from, slot, cells, medium, index - 256, level, DOWN);
        } else {
            lightAcross(slot, index, from, DOWN, index | 0xf00, level);
        }
        if (y < 15) {
            light(slot, index, from, slot, cells, medium, index + 256, level, UP);
        } else {
            lightAcross(slot, index, from, UP, index & 0x0ff, level);
        }
        if (z > 0) {
            light(slot, index, from, slot, cells, medium, index - 16, level, NORTH);
        } else {
            lightAcross(slot, index, from, NORTH, index | 0x0f0, level);
        }
        if (z < 15) {
            light(slot, index, from, slot, cells, medium, index + 16, level, SOUTH);
        } else {
            lightAcross(slot, index, from, SOUTH, index & 0xf0f, level);
        }
        if (x > 0) {
            light(slot, index, from, slot, cells, medium, index - 1, level, WEST);
        } else {
            lightAcross(slot, index, from, WEST, index | 0x00f, level);
        }
        if (x < 15) {
            light(slot, index, from, slot, cells, medium, index + 1, level, EAST);
        } else {
            lightAcross(slot, index, from, EAST, index & 0xff0, level);
        }
    }

    private void lightAcross(int fromSlot, int fromIndex, int fromMedium, int direction, int index, int level) {
        int slot = link(fromSlot, direction);
        if (slot >= 0) {
            light(fromSlot, fromIndex, fromMedium, slot, levels[slot], media[slot], index, level, direction);
        }
    }

    /**
     * Lifts one neighbour to the level minus its dampening, dropping by at least 1; for example,
     * level 10 into dampening 3 gives 7, and into dampening 0 gives 9. The cheap level tests run
     * first, and the occlusion callback is consulted only when either side is SHAPED.
     */
    private void light(int fromSlot, int fromIndex, int fromMedium, int slot, byte[] cells, byte[] medium,
                       int index, int level, int direction) {
        int raw = cells[index];
        int old = raw & LEVEL;
        // Even the smallest drop of 1 could not beat the stored level.
        if (level - 1 <= old) {
            return;
        }
        int toMedium = medium[index];
        int next = level - Math.max(1, toMedium & LEVEL);
        if (next <= old) {
            return;
        }
        if (((fromMedium | toMedium) & SHAPED) != 0
                && occlusion.occludes(shape(fromSlot, fromIndex, fromMedium),
                shape(slot, index, toMedium), direction)) {
            return;
        }
        if (before[slot] == null) {
            touch(slot);
        }
        // The opaque bit is kept, and a cell at level 1 is not queued because it cannot spread.
        cells[index] = (byte) ((raw & OPAQUE) | next);
        if (next > 1) {
            push(next, (slot << 12) | index);
        }
    }

    /**
     * Unshaped cells count as shape 0, so shapes[slot] is read only when SHAPED is set.
     */
    private int shape(int slot, int index, int medium) {
        return (medium & SHAPED) == 0 ? 0 : shapes[slot][index];
    }

    /**
     * Resolves and caches a neighbour slot, loading the section through slotFor on first use, so
     * light spreads into sections that were not yet resident. A successful lookup also fills the
     * neighbour's reverse link.
     */
    private int link(int slot, int direction) {
        int next = links[slot * 6 + direction];
        if (next != UNRESOLVED) {
            return next;
        }
        next = slotFor(offset(keys[slot], direction), true);
        links[slot * 6 + direction] = next < 0 ? ABSENT : next;
        if (next >= 0) {
            links[next * 6 + (direction ^ 1)] = slot;
        }
        return next;
    }

    private static long offset(long section, int direction) {
        int x = sectionX(section);
        int y = sectionY(section);
        int z = sectionZ(section);
        return switch (direction) {
            case DOWN -> section(x, y - 1, z);
            case UP -> section(x, y + 1, z);
            case NORTH -> section(x, y, z - 1);
            case SOUTH -> section(x, y, z + 1);
            case WEST -> section(x - 1, y, z);
            // Any direction other than the five above is treated as EAST.
            default -> section(x + 1, y, z);
        };
    }

    /**
     * Inverse of index inside the section, added to the section origin. For example, index 0x12f
     * in section (0, 0, 0) gives x 15, z 2 and y 1.
     */
    private long cellAt(int slot, int index) {
        long key = keys[slot];
        return cell(
                sectionX(key) << 4 | index & 15,
                sectionY(key) << 4 | index >>> 8,
                sectionZ(key) << 4 | index >>> 4 & 15);
    }

    /**
     * Snapshots the slot's levels once per pass so that finish can diff them. check, drain,
     * propagateIncreases and light call this before writing levels.
     */
    private void touch(int slot) {
        if (before[slot] != null) {
            return;
        }
        byte[] copy = spareArray(false);
        System.arraycopy(levels[slot], 0, copy, 0, CELLS);
        before[slot] = copy;
        if (touchedCount == touched.length) {
            touched = Arrays.copyOf(touched, touchedCount * 2);
        }
        touched[touchedCount++] = slot;
    }

    /**
     * Level snapshots overwrite every byte. Only sources arrays, which rely on 0 for non-emitting
     * cells, ask for zeroing.
     */
    private byte[] spareArray(boolean zeroed) {
        if (spareCount == 0) {
            return new byte[CELLS];
        }
        byte[] array = spare[--spareCount];
        if (zeroed) {
            Arrays.fill(array, (byte) 0);
        }
        return array;
    }

    private void returnArray(byte[] array) {
        if (spareCount == spare.length) {
            spare = Arrays.copyOf(spare, spareCount * 2);
        }
        spare[spareCount++] = array;
    }

    /**
     * Allocates the sources array on the first emitter and counts the emitter.
     */
    private void addSource(int slot, long cell, int level) {
        if (sources[slot] == null) {
            sources[slot] = spareArray(true);
        }
        sources[slot][indexOf(cell)] = (byte) level;
        emitters[slot]++;
    }

    private void dropSources(int slot) {
        emitters[slot] = 0;
        if (sources[slot] == null) {
            return;
        }
        returnArray(sources[slot]);
        sources[slot] = null;
    }

    /**
     * Ends a pass by diffing each touched slot against its snapshot. Only when something differs
     * are the lit count, litTotal, dirty bricks and exits refreshed. Snapshots return to the pool,
     * and eviction runs only here, after the pass is done with slot numbers.
     */
    private void finish() {
        for (int i = 0; i < touchedCount; i++) {
            int slot = touched[i];
            byte[] old = before[slot];
            before[slot] = null;
            int bricks = changedBricks(old, levels[slot]);
            if (bricks != 0) {
                int count = countLit(levels[slot], 0, CELLS);
                litTotal += count - lit[slot];
                lit[slot] = count;
                long key = keys[slot];
                for (int bit = 0; bit < 27; bit++) {
                    if ((bricks & (1 << bit)) != 0) {
                        dirtyBricks.add(aroundKey(key, bit));
                    }
                }
                if (mouths[slot] != null) {
                    updateExits(slot);
                }
            }
            returnArray(old);
        }
        touchedCount = 0;
        if (liveCount > SOFT_CAPACITY) {
            evict();
        }
    }

    /**
     * Counts the bytes in [from, to) with a non-zero level, eight bytes per step.
     */
    static int countLit(byte[] cells, int from, int to) {
        int count = 0;
        for (int i = from; i < to; i += 8) {
            long v = (long) LONGS.get(cells, i) & 0xf0f0f0f0f0f0f0fL;
            if (v != 0) {
                // After the mask each lane holds at most 15, so adding 0x7f sets the lane's bit 7
                // exactly when the lane is non-zero, with no carry into the next lane. For
                // example, lane 0 becomes 0x7f and lane 3 becomes 0x82. The range length must be a
                // multiple of 8.
                count += Long.bitCount(((v + LOW7) | v) & HIGH8);
            }
        }
        return count;
    }

    /**
     * Clears every byte of a section but its opaque bit.
     */
    private static void keepOpaque(byte[] cells) {
        for (int i = 0; i < CELLS; i += 8) {
            // Each 8-byte lane keeps only bit 7.
            LONGS.set(cells, i, (long) LONGS.get(cells, i) & HIGH8);
        }
    }

    /**
     * The bricks of the 3x3x3 around a section whose packed data reads a cell that differs
     * between before and after, as a bitmask over around offsets, or 0 when nothing differs.
     */
    static int changedBricks(byte[] before, byte[] after) {
        // Whole-array equality comes first, so an unchanged slot costs one compare.
        if (Arrays.equals(before, after)) {
            return 0;
        }
        // down and up compare the first and last 256-byte y layers.
        boolean down = !Arrays.equals(before, 0, 16 * 16, after, 0, 16 * 16);
        boolean up = !Arrays.equals(before, 15 * 16 * 16, CELLS, after, 15 * 16 * 16, CELLS);
        boolean north = false;
        boolean south = false;
        boolean west = false;
        boolean east = false;
        // north and south compare the z 0 and z 15 rows of every layer.
        for (int layer = 0; layer < CELLS; layer += 16 * 16) {
            if (!north && !Arrays.equals(before, layer, layer + 16, after, layer, layer + 16)) {
                north = true;
            }
            if (!south && !Arrays.equals(before, layer + 15 * 16, layer + 16 * 16,
                    after, layer + 15 * 16, layer + 16 * 16)) {
                south = true;
            }
        }
        // west and east compare x 0 and x 15 of every row, stopping once both differ.
        for (int row = 0; row < CELLS && !(west && east); row += 16) {
            if (before[row] != after[row]) {
                west = true;
            }
            if (before[row + 15] != after[row + 15]) {
                east = true;
            }
        }
        // Face bricks read a whole face; edge and corner bricks read only the matching
        // edge or corner cells, so those are compared directly.
        int bricks = 1 << around(0, 0, 0);
        for (int oz = -1; oz <= 1; oz++) {
            if (oz != 0 && (oz < 0 ? !north : !south)) {
                continue;
            }
            for (int oy = -1; oy <= 1; oy++) {
                if (oy != 0 && (oy < 0 ? !down : !up)) {
                    continue;
                }
                for (int ox = -1; ox <= 1; ox++) {
                    if (ox != 0 && (ox < 0 ? !west : !east)) {
                        continue;
                    }
                    // A face brick needs only its face flag; an edge or corner brick needs one of
                    // its own cells to differ. For example, a change at (0, 0, 0) alone yields the
                    // centre, three faces, three edges and one corner: 8 bricks.
                    int faces = (ox != 0 ? 1 : 0) + (oy != 0 ? 1 : 0) + (oz != 0 ? 1 : 0);
                    if (faces != 0 && (faces == 1 || differs(before, after, ox, oy, oz))) {
                        bricks |= 1 << around(ox, oy, oz);
                    }
                }
            }
        }
        return bricks;
    }

    /**
     * Scans the cells an edge or corner brick reads: on each axis all of 0 to 15 for offset 0,
     * only 0 for -1 and only 15 for +1.
     */
    private static boolean differs(byte[] before, byte[] after, int ox, int oy, int oz) {
        int x0 = ox > 0 ? 15 : 0;
        int x1 = ox < 0 ? 0 : 15;
        int y0 = oy > 0 ? 15 : 0;
        int y1 = oy < 0 ? 0 : 15;
        int z0 = oz > 0 ? 15 : 0;
        int z1 = oz < 0 ? 0 : 15;
        for (int y = y0; y <= y1; y++) {
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) {
                    int i = y << 8 | z << 4 | x;
                    if (before[i] != after[i]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Section key offset by a 3x3x3 bitmask bit, as used by {@link #dirtyBricks}. */
    private static long aroundKey(long section, int bit) {
        // Inverse of around: bit 21 gives offsets (-1, 0, 1).
        return section(sectionX(section) + bit % 3 - 1, sectionY(section) + bit / 3 % 3 - 1,
                sectionZ(section) + bit / 9 - 1);
    }

    /**
     * Marks every brick that could read any cell of the section.
     */
    private void markAround(long section) {
        for (int bit = 0; bit < 27; bit++) {
            dirtyBricks.add(aroundKey(section, bit));
        }
    }

    /**
     * put and remove both return 0 for an absent cell, so a mouth cell that stays dark does not
     * set exitsChanged.
     */
    private void updateExits(int slot) {
        for (long cell : mouths[slot]) {
            int level = levels[slot][indexOf(cell)] & LEVEL;
            int was = level > 0 ? exits.put(cell, level) : exits.remove(cell);
            if (was != level) {
                exitsChanged = true;
            }
        }
    }

    /**
     * Handle of a resident section, loading it first when asked. Stamps the
     * slot's last use, so eviction can tell the sections worth keeping.
     */
    private int slotFor(long key, boolean create) {
        // A hit stamps the epoch, which marks the section as recently used for eviction.
        int slot = slotOf.get(key);
        if (slot >= 0) {
            lastUsed[slot] = epoch;
            return slot;
        }
        if (!create) {
            return UNRESOLVED;
        }
        slot = allocate();
        // A recycled slot keeps its media and levels arrays, so only a never-used slot allocates
        // them.
        if (media[slot] == null) {
            media[slot] = new byte[CELLS];
            levels[slot] = new byte[CELLS];
        }
        SectionData data = loading;
        data.medium = media[slot];
        data.shaped = false;
        data.mouths.clear();
        // A refused load puts the slot straight back on the free list, and the caller sees a
        // negative slot.
        if (!source.load(sectionX(key), sectionY(key), sectionZ(key), data)) {
            free[freeCount++] = slot;
            return UNRESOLVED;
        }
        keys[slot] = key;
        live[slot] = true;
        liveCount++;
        int sx = sectionX(key);
        int sy = sectionY(key);
        int sz = sectionZ(key);
        minX = Math.min(minX, sx);
        maxX = Math.max(maxX, sx);
        minY = Math.min(minY, sy);
        maxY = Math.max(maxY, sy);
        minZ = Math.min(minZ, sz);
        maxZ = Math.max(maxZ, sz);
        slotOf.put(key, slot);
        // The recycled slot starts with no cached neighbours.
        Arrays.fill(links, slot * 6, slot * 6 + 6, UNRESOLVED);
        lastUsed[slot] = epoch;
        lit[slot] = 0;

        byte[] medium = media[slot];
        byte[] cells = levels[slot];
        // Levels start at 0 with the opaque bit mirrored from the medium, the invariant that
        // blockChanged keeps afterwards.
        for (int i = 0; i < CELLS; i++) {
            cells[i] = (byte) (medium[i] & OPAQUE);
        }

        // Shapes are cloned because the next load reuses the loading buffer.
        shapes[slot] = data.shaped ? data.shapes.clone() : null;
        mouths[slot] = data.mouths.isEmpty() ? null : data.mouths.toLongArray();
        emitters[slot] = 0;
        // Emitters already in the map for this section are added here, which is how sources set
        // while the section was absent reach it.
        if (!emission.isEmpty()) {
            for (var entry : emission.long2IntEntrySet()) {
                if (sectionOf(entry.getLongKey()) == key) {
                    addSource(slot, entry.getLongKey(), entry.getIntValue());
                }
            }
        }
        return slot;
    }

    private int allocate() {
        if (freeCount > 0) {
            return free[--freeCount];
        }
        if (slotCount == keys.length) {
            grow();
        }
        return slotCount++;
    }

    /**
     * Doubles every per-slot array together, with links growing by six entries per slot.
     */
    private void grow() {
        int size = keys.length * 2;
        keys = Arrays.copyOf(keys, size);
        levels = Arrays.copyOf(levels, size);
        media = Arrays.copyOf(media, size);
        sources = Arrays.copyOf(sources, size);
        shapes = Arrays.copyOf(shapes, size);
        mouths = Arrays.copyOf(mouths, size);
        links = Arrays.copyOf(links, size * 6);
        lit = Arrays.copyOf(lit, size);
        emitters = Arrays.copyOf(emitters, size);
        lastUsed = Arrays.copyOf(lastUsed, size);
        live = Arrays.copyOf(live, size);
        before = Arrays.copyOf(before, size);
        free = Arrays.copyOf(free, size);
    }

    /**
     * Unlinks neighbours and removes the slot's lit count, sources and exits. The levels and media
     * arrays stay for the slot's next use.
     */
    private void release(int slot) {
        if (!live[slot]) {
            return;
        }
        for (int d = 0; d < 6; d++) {
            int neighbour = links[slot * 6 + d];
            if (neighbour >= 0) {
                links[neighbour * 6 + (d ^ 1)] = UNRESOLVED;
            }
        }
        litTotal -= lit[slot];
        lit[slot] = 0;
        dropSources(slot);
        if (mouths[slot] != null) {
            for (long cell : mouths[slot]) {
                if (exits.remove(cell) != 0) {
                    exitsChanged = true;
                }
            }
        }
        slotOf.remove(keys[slot]);
        live[slot] = false;
        // The bounds reset only when the last section goes.
        if (--liveCount == 0) {
            minX = minY = minZ = Integer.MAX_VALUE;
            maxX = maxY = maxZ = Integer.MIN_VALUE;
        }
        shapes[slot] = null;
        mouths[slot] = null;
        free[freeCount++] = slot;
    }

    /**
     * Drops idle sections past the soft capacity, in slot order, until half of it
     * remains. A lit or emitting section is never dropped.
     */
    private void evict() {
        // Idle means last used more than EVICT_AGE epochs ago. Low slots are examined first, and
        // the scan stops at 512 live sections or at the last slot.
        int oldest = epoch - EVICT_AGE;
        for (int slot = 0; slot < slotCount && liveCount > SOFT_CAPACITY / 2; slot++) {
            if (live[slot] && lit[slot] == 0 && emitters[slot] == 0 && lastUsed[slot] < oldest) {
                release(slot);
            }
        }
    }

    /**
     * Packs one section with a one-cell border from its neighbours, 18x18x18 bytes: the level in
     * the low nibble, the opaque bit on top. Missing neighbours pack as opaque. Returns whether any
     * packed cell is lit.
     */
    public boolean packBrick(long section, byte[] out, int offset) {
        // Resolves all 27 surrounding sections first, loading any that are not resident. The slots
        // go into the shared around array, so calls must not overlap.
        int sx = sectionX(section), sy = sectionY(section), sz = sectionZ(section);
        int[] slots = around;
        for (int oz = -1; oz <= 1; oz++) {
            for (int oy = -1; oy <= 1; oy++) {
                for (int ox = -1; ox <= 1; ox++) {
                    slots[around(ox, oy, oz)] = slotFor(section(sx + ox, sy + oy, sz + oz), true);
                }
            }
        }
        // Output runs y outermost, then z, then x, 18 bytes to a row: byte offset + 18 * (18 * by
        // + bz) + bx.
        int o = offset;
        for (int by = 0; by < 18; by++) {
            // Border index 0 reads the section below at local 15, and 17 reads the one above at
            // local 0; the & 15 produces exactly that, with by 0 giving y 15 and by 17 giving y 0.
            int oy = by == 0 ? 0 : by == 17 ? 2 : 1;
            int y = (by - 1) & 15;
            for (int bz = 0; bz < 18; bz++) {
                int oz = bz == 0 ? 0 : bz == 17 ? 2 : 1;
                // base selects the around entry with ox -1, so base + 1 and base + 2 are the
                // middle and east sections of that row.
                int base = 3 * oy + 9 * oz;
                int row = (y << 8) | (((bz - 1) & 15) << 4);

                int west = slots[base];
                int middle = slots[base + 1];
                int east = slots[base + 2];

                // The west border reads x 15 of the west neighbour; an absent neighbour packs as
                // opaque at level 0.
                out[o] = west < 0 ? (byte) OPAQUE : levels[west][row | 15];

                // The 16-wide row copies as two long writes.
                if (middle < 0) {
                    Arrays.fill(out, o + 1, o + 17, (byte) OPAQUE);
                } else {
                    // Two 8-byte reads copy the 16 cells of the row.
                    byte[] cells = levels[middle];
                    LONGS.set(out, o + 1, (long) LONGS.get(cells, row));
                    LONGS.set(out, o + 9, (long) LONGS.get(cells, row + 8));
                }

                // The east border reads x 0 of the east neighbour.
                out[o + 17] = east < 0 ? (byte) OPAQUE : levels[east][row];
                o += 18;
            }
        }
        // Counts over all 5832 bytes, a multiple of 8 as countLit needs. Only the levels count,
        // not the opaque bits packed for absent neighbours.
        return countLit(out, offset, offset + 18 * 18 * 18) > 0;
    }
}
