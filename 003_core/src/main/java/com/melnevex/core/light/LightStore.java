package com.melnevex.core.light;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

import org.jspecify.annotations.Nullable;

/**
 * One light layer's levels, per chunk column and light section, in {@link NibbleLayer}s.
 *
 * <p>The solver works on the columns' own layers; readers see the copies {@link #publish} made
 * after the last pass. Sky sections at or above a column's {@link #topSection} hold no layer and
 * read 15; every other section without a layer reads 0. Columns are keyed by their canonical
 * chunk through the wrap, so a wrapped level stores each chunk once.</p>
 */
final class LightStore {
    /** Section state bits, see {@link #sectionState}. */
    static final int HAS_LIGHT = 0x10;
    /**
     * Distinct bits from HAS_LIGHT, so sectionState can OR both into one value.
     */
    static final int HAS_DATA = 0x20;
    /** Marks a queued removal of a section's data. */
    private static final NibbleLayer REMOVED = new NibbleLayer();

    final LightLayer layer;
    final boolean sky;
    private final LightChunkGetter chunkSource;
    /** Lowest light section Y (one below the level's lowest block section). */
    final int lowestY;
    /** Number of light sections of a column. */
    final int count;
    /**
     * Null means no wrap: chunk and section keys are used as given.
     */
    private final @Nullable LightWrap wrap;

    /** Set while queued section data waits for {@link #markNewInconsistencies}. */
    volatile boolean hasInconsistencies;

    /** Working columns, written by the solvers (regions of a parallel pass touch distinct columns). */
    private final Map<Long, Column> columns = new ConcurrentHashMap<>();
    /** Sections written since the last publish. */
    private final Set<Long> dirty = ConcurrentHashMap.newKeySet();
    /** Queued section data, applied on the next {@link #markNewInconsistencies}. */
    private final Map<Long, NibbleLayer> queued = new ConcurrentHashMap<>();
    /** What readers see: copies of the layers as of the last publish. */
    private final Map<Long, NibbleLayer> visible = new ConcurrentHashMap<>();
    /** Published top section per column key. */
    private final Map<Long, Integer> visibleTops = new ConcurrentHashMap<>();

    /** A chunk column's layers and flags. */
    static final class Column {
        /**
         * Index i is section lowestY + i; null means the section holds no layer.
         */
        final NibbleLayer[] layers;
        /** One bit per section holding blocks. */
        final boolean[] filled;
        /**
         * A column is dropped only once both lightOn and retain are false, whichever is cleared
         * last.
         */
        volatile boolean lightOn;
        volatile boolean retain;

        Column(int count) {
            this.layers = new NibbleLayer[count];
            this.filled = new boolean[count];
        }
    }

    LightStore(LightLayer layer, LightChunkGetter chunkSource, int minSection, int sectionCount,
            @Nullable LightWrap wrap) {
        this.layer = layer;
        this.sky = layer == LightLayer.SKY;
        this.chunkSource = chunkSource;
        this.lowestY = minSection;
        this.count = sectionCount;
        this.wrap = wrap;
    }

    // --- keys

    private long columnKey(int chunkX, int chunkZ) {
        LightWrap w = this.wrap;
        // Every chunk that wraps onto the same canonical chunk gets the same key.
        return w == null ? ChunkPos.pack(chunkX, chunkZ) : ChunkPos.pack(w.chunkX(chunkX), w.chunkZ(chunkZ));
    }

    /** The section key with x and z made canonical through the wrap. */
    private long canonical(long sectionKey) {
        LightWrap w = this.wrap;
        if (w == null) return sectionKey;
        // Only x and z pass through the wrap; the section Y is kept.
        return SectionPos.asLong(w.chunkX(SectionPos.x(sectionKey)), SectionPos.y(sectionKey),
            w.chunkZ(SectionPos.z(sectionKey)));
    }

    private boolean inRange(int sectionY) {
        // Half-open range: with lowestY -5 and count 26, sections -5 to 20 are in range.
        return sectionY >= this.lowestY && sectionY < this.lowestY + this.count;
    }

    // --- columns

    @Nullable Column column(int chunkX, int chunkZ) {
        return this.columns.get(this.columnKey(chunkX, chunkZ));
    }

    private Column columnToWrite(int chunkX, int chunkZ) {
        // computeIfAbsent on a ConcurrentHashMap is atomic, so two solvers asking at once share
        // one column.
        return this.columns.computeIfAbsent(this.columnKey(chunkX, chunkZ), key -> new Column(this.count));
    }

    /** One above the highest section holding blocks; {@link #lowestY} when none does. */
    int topSection(Column column) {
        // Scans downward, so the first filled section found is the highest.
        for (int i = this.count - 1; i >= 0; i--) {
            // With lowestY -5 and only index 3 filled, this gives -1.
            if (column.filled[i]) return this.lowestY + i + 1;
        }
        // With no filled section, every section of a sky column counts as at or above the top and
        // reads 15.
        return this.lowestY;
    }

    int topSection(int chunkX, int chunkZ) {
        Column column = this.column(chunkX, chunkZ);
        return column == null ? this.lowestY : this.topSection(column);
    }

    void setLightEnabled(int chunkX, int chunkZ, boolean enabled) {
        if (enabled) {
            // Enabling makes the column when missing; disabling never does.
            this.columnToWrite(chunkX, chunkZ).lightOn = true;
            return;
        }
        Column column = this.column(chunkX, chunkZ);
        if (column == null) return;
        column.lightOn = false;
        if (!column.retain) this.dropColumn(chunkX, chunkZ);
    }

    boolean lightOnInColumn(int chunkX, int chunkZ) {
        Column column = this.column(chunkX, chunkZ);
        return column != null && column.lightOn;
    }

    void retainData(int chunkX, int chunkZ, boolean retain) {
        if (retain) {
            this.columnToWrite(chunkX, chunkZ).retain = true;
            return;
        }
        Column column = this.column(chunkX, chunkZ);
        if (column == null) return;
        column.retain = false;
        if (!column.lightOn) this.dropColumn(chunkX, chunkZ);
    }

    private void dropColumn(int chunkX, int chunkZ) {
        long key = this.columnKey(chunkX, chunkZ);
        Column column = this.columns.remove(key);
        if (column == null) return;
        // Each section that had a layer is marked dirty so that publish, finding no column,
        // removes its copy and the column's top.
        for (int i = 0; i < this.count; i++) {
            if (column.layers[i] != null) {
                this.dirty.add(SectionPos.asLong(ChunkPos.getX(key), this.lowestY + i, ChunkPos.getZ(key)));
            }
        }
    }

    void updateSectionStatus(long sectionKey, boolean empty) {
        int y = SectionPos.y(sectionKey);
        if (!this.inRange(y)) return;
        // Makes the column even when marking a section empty; out-of-range Y is ignored.
        Column column = this.columnToWrite(SectionPos.x(sectionKey), SectionPos.z(sectionKey));
        column.filled[y - this.lowestY] = !empty;
    }

    /**
     * This count shadows the field: only the first count entries of sectionYs are read.
     */
    void updateSectionStatuses(int chunkX, int chunkZ, int[] sectionYs, int count, boolean empty) {
        Column column = this.columnToWrite(chunkX, chunkZ);
        for (int i = 0; i < count; i++) {
            if (this.inRange(sectionYs[i])) column.filled[sectionYs[i] - this.lowestY] = !empty;
        }
    }

    /**
     * State of a section: {@link #HAS_DATA} when it holds blocks, {@link #HAS_LIGHT} when it has a
     * light layer; 0 for neither.
     */
    int sectionState(long sectionKey) {
        int y = SectionPos.y(sectionKey);
        Column column = this.column(SectionPos.x(sectionKey), SectionPos.z(sectionKey));
        if (column == null || !this.inRange(y)) return 0;
        int i = y - this.lowestY;
        return (column.filled[i] ? HAS_DATA : 0) | (column.layers[i] != null ? HAS_LIGHT : 0);
    }

    // --- working data (solver side)

    /** The working layer of a section, or null when it has none. */
    @Nullable NibbleLayer layer(long sectionKey) {
        int y = SectionPos.y(sectionKey);
        if (!this.inRange(y)) return null;
        Column column = this.column(SectionPos.x(sectionKey), SectionPos.z(sectionKey));
        return column == null ? null : column.layers[y - this.lowestY];
    }

    /**
     * The working layer of a section to write into, made (at level 0) when missing, and marked
     * changed. Null outside the light sections, for a column that is not loaded, and for sky at
     * or above the column's top, which stays at 15 without a layer.
     */
    @Nullable NibbleLayer layerToWrite(long sectionKey) {
        int y = SectionPos.y(sectionKey);
        if (!this.inRange(y)) return null;
        Column column = this.column(SectionPos.x(sectionKey), SectionPos.z(sectionKey));
        if (column == null) return null;
        // Sky at or above the top reads 15 without a layer, so no layer is made there.
        if (this.sky && y >= this.topSection(column)) return null;
        int i = y - this.lowestY;
        NibbleLayer layer = column.layers[i];
        if (layer == null) {
            // The re-read under the column's lock keeps two solvers from each making a layer for
            // one section, which would lose one's writes.
            synchronized (column) {
                layer = column.layers[i];
                if (layer == null) {
                    layer = new NibbleLayer();
                    column.layers[i] = layer;
                }
            }
        }
        // Marked even when nothing is then written; the key is canonical, as publish and the
        // reader maps expect.
        this.dirty.add(this.canonical(sectionKey));
        return layer;
    }

    /** Whether the solver may write the block's light: its column is loaded and the section stored. */
    boolean writable(long node) {
        int y = SectionPos.blockToSectionCoord(BlockPos.getY(node));
        if (!this.inRange(y)) return false;
        Column column = this.column(BlockPos.getX(node) >> 4, BlockPos.getZ(node) >> 4);
        // The same conditions as layerToWrite, but no layer is made and nothing is marked.
        return column != null && !(this.sky && y >= this.topSection(column));
    }

    /** The working level of a block. */
    int level(long node) {
        int x = BlockPos.getX(node);
        int y = BlockPos.getY(node);
        int z = BlockPos.getZ(node);
        int sectionY = y >> 4;
        Column column = this.column(x >> 4, z >> 4);
        // An unloaded column reads 0, even for sky.
        if (column == null) return 0;
        if (sectionY < this.lowestY) return 0;
        // Above the light sections, or at or above the column's top, sky reads 15 and block light
        // reads 0.
        if (sectionY >= this.lowestY + this.count || (this.sky && sectionY >= this.topSection(column))) {
            return this.sky ? 15 : 0;
        }
        NibbleLayer layer = column.layers[sectionY - this.lowestY];
        return layer == null ? 0 : layer.level(NibbleLayer.index(x, y, z));
    }

    /** Writes a block's working level; false when the block cannot be written. */
    boolean set(long node, int level) {
        int x = BlockPos.getX(node);
        int y = BlockPos.getY(node);
        int z = BlockPos.getZ(node);
        // Goes through layerToWrite, so the layer is made and the section marked dirty as needed.
        NibbleLayer layer = this.layerToWrite(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
        if (layer == null) return false;
        layer.setLevel(NibbleLayer.index(x, y, z), level);
        return true;
    }

    // --- queued data

    void queueSectionData(long sectionKey, @Nullable DataLayer data) {
        // ConcurrentHashMap holds no null values, so a removal is queued as the REMOVED marker. A
        // later queue for the same section replaces the earlier one.
        this.queued.put(this.canonical(sectionKey), data == null ? REMOVED : NibbleLayer.adopt(data).copyLayer());
        this.hasInconsistencies = true;
    }

    /** Applies the queued section data to the working columns. */
    void markNewInconsistencies() {
        if (this.queued.isEmpty()) {
            this.hasInconsistencies = false;
            return;
        }
        for (var iterator = this.queued.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            // Removed before applying: data queued for the section meanwhile stays queued for the
            // next call.
            iterator.remove();
            long key = entry.getKey();
            int y = SectionPos.y(key);
            // Data for sections outside the light range is dropped.
            if (!this.inRange(y)) continue;
            NibbleLayer data = entry.getValue();
            if (data == REMOVED) {
                Column column = this.column(SectionPos.x(key), SectionPos.z(key));
                // Removing data from an unloaded column changes nothing and marks nothing dirty.
                if (column == null) continue;
                column.layers[y - this.lowestY] = null;
            } else {
                // Applying data makes the column when missing.
                this.columnToWrite(SectionPos.x(key), SectionPos.z(key)).layers[y - this.lowestY] = data;
            }
            this.dirty.add(key);
        }
        // Stays set when data was queued while this ran.
        this.hasInconsistencies = !this.queued.isEmpty();
    }

    // --- visible data (reader side)

    /**
     * Copies every section changed since the last publish to what readers see, and tells the chunk
     * source which sections changed.
     */
    void publish() {
        // No change means no notice to the chunk source.
        if (this.dirty.isEmpty()) return;
        LongArrayList changed = new LongArrayList();
        for (var iterator = this.dirty.iterator(); iterator.hasNext(); ) {
            long key = iterator.next();
            // Removed before copying, so a write during publish marks the section again for the
            // next publish.
            iterator.remove();
            Column column = this.column(SectionPos.x(key), SectionPos.z(key));
            // Dirty keys are canonical, so this key matches what columnKey gives.
            long columnKey = ChunkPos.pack(SectionPos.x(key), SectionPos.z(key));
            // A dropped column gives no layer, so the section's copy is removed below.
            NibbleLayer layer = column == null ? null : column.layers[SectionPos.y(key) - this.lowestY];
            if (layer == null) {
                this.visible.remove(key);
            } else {
                this.visible.put(key, layer.copyLayer());
            }
            if (column == null) {
                this.visibleTops.remove(columnKey);
            } else {
                this.visibleTops.put(columnKey, this.topSection(column));
            }
            changed.add(key);
        }
        // A chunk source with LightNotices gets one batched call; elements() may be longer than
        // the list, hence the size.
        if (this.chunkSource instanceof LightNotices notices) {
            notices.melnevex$lightChanged(this.layer, changed.elements(), changed.size());
        } else {
            for (int i = 0; i < changed.size(); i++) {
                // Any other chunk source is told of each section on its own.
                this.chunkSource.onLightUpdate(this.layer, SectionPos.of(changed.getLong(i)));
            }
        }
    }

    /** The published data of a section, or null when it has none. */
    @Nullable DataLayer visibleData(long sectionKey) {
        // Readers get the copy made at the last publish, never the working layer.
        return this.visible.get(this.canonical(sectionKey));
    }

    /** The published level of a block. */
    int visibleLevel(long node) {
        int x = BlockPos.getX(node);
        int y = BlockPos.getY(node);
        int z = BlockPos.getZ(node);
        long sectionKey = this.canonical(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
        NibbleLayer layer = this.visible.get(sectionKey);
        if (layer != null) return layer.level(NibbleLayer.index(x, y, z));
        if (!this.sky) return 0;
        // A sky section with no published layer is lit only when its column has no published top
        // or it lies at or above that top.
        Integer top = this.visibleTops.get(ChunkPos.pack(SectionPos.x(sectionKey), SectionPos.z(sectionKey)));
        // Open sky over a column with nothing published, and above a column's top.
        return top == null || (y >> 4) >= top ? 15 : 0;
    }
}
