/*
 * Computes block light and sky light for the chunks of a LightChunkGetter. The driver calls
 * checkBlock, updateSectionStatus, setLightEnabled, propagateLightSources and queueSectionData;
 * these update each layer's LightStore and queue work on that layer's LightSolver. runLightUpdates
 * then drains the solvers and publishes each store, and the getters read what the stores expose.
 * With more than one thread and enough pending work, the block and sky passes run at the same
 * time, and each pass may be split into regions of nearby chunks that spare solvers solve in
 * parallel. The optional LightWrap maps chunk coordinates, so every chunk key the engine builds
 * goes through that mapping.
 */
package com.melnevex.core.light;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.jspecify.annotations.Nullable;

/**
 * Light engine with separate block and sky stores and solvers. Large passes are split into
 * independent chunk regions and solved in parallel on the executor.
 */
public final class MelneVexLightEngine {
    /** Axis gap (in chunks) below which two chunks are solved in the same region. */
    static final int REGION_GAP = 5;
    /** Default pending work below which a pass runs on one thread. */
    static final int PARALLEL_WORK = 512;
    /**
     * Mutable threshold set through parallelWork(int). runLightUpdates compares it with the work
     * of both layers, and runLayer compares it with one layer's work; both use >=.
     */
    private int parallelWork = PARALLEL_WORK;

    final LightChunkGetter chunkSource;
    final BlockGetter level;
    /**
     * The level itself, used for the section range and for the empty sky-source map.
     */
    private final LevelHeightAccessor heights;
    /**
     * A store and its solver are null together when that layer is disabled, so every entry point
     * checks for null before use.
     */
    private final @Nullable LightStore blockStore;
    private final @Nullable LightStore skyStore;
    /**
     * Each solver is non-null exactly when its store is non-null. hasLightWork depends on this
     * when it dereferences a solver once only the store has been checked.
     */
    private final @Nullable LightSolver blockSolver;
    private final @Nullable LightSolver skySolver;
    /** Dynamic emission overrides ({@link ExternalLight}). */
    final ExternalLight external;
    // Worker count for region-parallel propagation.
    private final int threads;
    /** Where region tasks run. Null when single-threaded. */
    private final @Nullable Executor executor;
    /** Chunk coordinate mapping for a wrapped view; null when unwrapped. */
    final @Nullable LightWrap wrap;
    // Grow-only spare solvers for region passes, one pool per layer.
    private final List<LightSolver> spareBlockSolvers = new ArrayList<>();
    /**
     * Both pools grow to the largest region count a pass has needed and are reused on later
     * passes.
     */
    private final List<LightSolver> spareSkySolvers = new ArrayList<>();
    /**
     * Stands in for a chunk that is not loaded, so missing columns and neighbours read as having
     * no sky sources.
     */
    private final ChunkSkyLightSources emptySources;
    /** Chunk keys whose block light sources have been seeded. */
    final LongOpenHashSet blockPropagated = new LongOpenHashSet();
    /** Reusable neighbourhood reader for sky source seeding. */
    private final ChunkReader seedReader;
    // Work counters for diagnostics.
    private final AtomicInteger regionBatches = new AtomicInteger();
    /**
     * Cumulative totals over all runs. They are atomic because block and sky passes, and region
     * parts, can add to them from different threads.
     */
    private final AtomicLong blockEntries = new AtomicLong();
    private final AtomicLong skyEntries = new AtomicLong();
    /**
     * Counts only seeds that still had a direction left after opaque targets were removed.
     */
    private final AtomicLong skySeeds = new AtomicLong();

    /**
     * No wrap and one thread, so the executor stays null and every pass runs serially.
     */
    public MelneVexLightEngine(LightChunkGetter chunkSource, boolean blockLight, boolean skyLight) {
        this(chunkSource, blockLight, skyLight, null, 1, null);
    }

    /**
     * @param wrap chunk coordinate mapping, or {@code null} for unwrapped coordinates.
     * @param threads region-parallel worker count (1 = serial).
     * @param executor where region tasks run; the shared pool is used when null.
     */
    public MelneVexLightEngine(LightChunkGetter chunkSource, boolean blockLight, boolean skyLight,
            @Nullable LightWrap wrap, int threads, @Nullable Executor executor) {
        this.chunkSource = chunkSource;
        this.level = chunkSource.getLevel();
        this.external = ExternalLight.of(this.level);
        this.heights = this.level;
        // Light sections reach one section below and one above the level. For example, a level
        // with minimum section -4 and 24 sections gives a light range that starts at -5 and holds
        // 26 sections. getMinLightSection and getLightSectionCount repeat this derivation and must
        // stay in step with it.
        int minSection = this.heights.getMinSectionY() - 1; // one extra layer around
        int sectionCount = this.heights.getSectionsCount() + 2;
        this.blockStore = blockLight
            ? new LightStore(LightLayer.BLOCK, chunkSource, minSection, sectionCount, wrap) : null;
        this.skyStore = skyLight
            ? new LightStore(LightLayer.SKY, chunkSource, minSection, sectionCount, wrap) : null;
        this.blockSolver = this.blockStore == null ? null : new LightSolver(this, this.blockStore);
        this.skySolver = this.skyStore == null ? null : new LightSolver(this, this.skyStore);
        this.wrap = wrap;
        // A thread count of zero or less is treated as 1, which means serial.
        this.threads = Math.max(1, threads);
        // The executor is resolved only when more than one thread is used. Every path that submits
        // tasks first checks threads > 1, so a null executor is never used.
        this.executor = this.threads > 1 ? Objects.requireNonNullElseGet(executor,
            MelneVexLight::pool) : null;
        this.emptySources = new ChunkSkyLightSources(this.heights);
        this.seedReader = new ChunkReader(chunkSource, this);
    }

    // --- driver API (LightEventListener / LightEngine)

    public void checkBlock(BlockPos pos) {
        // One packed position is queued as a check on both layers.
        long key = pos.asLong();
        if (this.blockSolver != null) this.blockSolver.checks.add(key);
        if (this.skySolver != null) this.skySolver.checks.add(key);
    }

    /**
     * Reports work if either enabled layer still has pending queues or the store's inconsistency
     * flag is set.
     */
    public boolean hasLightWork() {
        return (this.skyStore != null && (this.skyStore.hasInconsistencies || this.skySolver.hasWork()))
            || (this.blockStore != null
                && (this.blockStore.hasInconsistencies || this.blockSolver.hasWork()));
    }

    public int runLightUpdates() {
        try {
            // With enough pending work the block pass runs on the executor while the sky pass
            // runs on this thread.
            if (this.threads > 1 && this.blockSolver != null && this.skySolver != null
                    && this.pendingWork() >= this.parallelWork) {
                var blockPass = CompletableFuture.supplyAsync(
                    () -> this.runLayer(this.blockSolver), this.executor);
                int skyCount = this.runLayer(this.skySolver);
                return blockPass.join() + skyCount;
            }
            // Serial path: block first, then sky, adding up the entries each pass processed.
            int count = 0;
            if (this.blockSolver != null) count += this.runLayer(this.blockSolver);
            if (this.skySolver != null) count += this.runLayer(this.skySolver);
            return count;
        } finally {
            // The propagated-source set clears after each run.
            this.blockPropagated.clear();
        }
    }

    // Queries the packed key the propagated set dedups on.
    boolean blockSourcesQueued(int chunkX, int chunkZ) {
        // Example: with no wrap, chunk (3, -2) is looked up as ChunkPos.pack(3, -2). With a wrap,
        // both coordinates are mapped first.
        LightWrap w = this.wrap;
        // The key must match how blockPropagateLightSources adds it. That method adds the chunk
        // coordinates through the wrap's chunk mapping when present.
        return this.blockPropagated.contains(w == null
            ? ChunkPos.pack(chunkX, chunkZ)
            : ChunkPos.pack(w.chunkX(chunkX), w.chunkZ(chunkZ)));
    }

    public void updateSectionStatus(SectionPos pos, boolean empty) {
        // The same packed section key goes to both stores. The empty flag is passed on unchanged.
        long key = pos.asLong();
        if (this.blockStore != null) this.blockStore.updateSectionStatus(key, empty);
        if (this.skyStore != null) this.skyStore.updateSectionStatus(key, empty);
    }

    /**
     * Batch form: the first count entries of sectionYs name sections of one column.
     */
    public void updateSectionStatuses(int chunkX, int chunkZ, int[] sectionYs, int count, boolean empty) {
        if (this.blockStore != null) this.blockStore.updateSectionStatuses(chunkX, chunkZ, sectionYs, count, empty);
        if (this.skyStore != null) this.skyStore.updateSectionStatuses(chunkX, chunkZ, sectionYs, count, empty);
    }

    public void setLightEnabled(ChunkPos pos, boolean enabled) {
        // Sky additionally fills empty fully-lit sections above the column's sources.
        if (this.blockStore != null) this.blockStore.setLightEnabled(pos.x(), pos.z(), enabled);
        if (this.skyStore != null) this.skySetLightEnabled(pos, enabled);
    }

    public void propagateLightSources(ChunkPos pos) {
        // Block is seeded before sky. The block step also records the chunk in blockPropagated.
        if (this.blockStore != null) this.blockPropagateLightSources(pos);
        if (this.skyStore != null) this.skyPropagateLightSources(pos);
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
        // Any layer other than BLOCK uses the sky store. A null data layer is passed on to the
        // store unchanged.
        LightStore store = layer == LightLayer.BLOCK ? this.blockStore : this.skyStore;
        if (store != null) store.queueSectionData(pos.asLong(), data);
    }

    public void retainData(ChunkPos pos, boolean retain) {
        if (this.blockStore != null) this.blockStore.retainData(pos.x(), pos.z(), retain);
        if (this.skyStore != null) this.skyStore.retainData(pos.x(), pos.z(), retain);
    }

    // --- vanilla accessors

    public @Nullable DataLayer getDataLayerData(LightLayer layer, SectionPos pos) {
        // Returns null when the requested layer is disabled.
        LightStore store = layer == LightLayer.BLOCK ? this.blockStore : this.skyStore;
        return store == null ? null : store.visibleData(pos.asLong());
    }

    public int getLightValue(LightLayer layer, BlockPos pos) {
        LightStore store = layer == LightLayer.BLOCK ? this.blockStore : this.skyStore;
        // A disabled layer reads as level 0.
        return store == null ? 0 : store.visibleLevel(pos.asLong());
    }

    public int getRawBrightness(BlockPos pos, int darkenFactor) {
        // Sky is reduced by darkenFactor before the maximum is taken. For example, sky 15, darken
        // 11 and block 7 gives max(7, 4) = 7. A disabled sky layer counts as 0, not as minus
        // darkenFactor.
        int sky = this.skyStore == null ? 0 : this.skyStore.visibleLevel(pos.asLong()) - darkenFactor;
        int block = this.blockStore == null ? 0 : this.blockStore.visibleLevel(pos.asLong());
        return Math.max(block, sky);
    }

    /** {@code sectionZeroNode} is the column base (section 0) node. */
    public boolean lightOnInColumn(long sectionZeroNode) {
        // Only the column coordinates are used, so the Y part of the node has no effect. A
        // disabled layer counts as on.
        int x = SectionPos.x(sectionZeroNode);
        int z = SectionPos.z(sectionZeroNode);
        return (this.blockStore == null || this.blockStore.lightOnInColumn(x, z))
            && (this.skyStore == null || this.skyStore.lightOnInColumn(x, z));
    }

    public int getLightSectionCount() {
        return this.heights.getSectionsCount() + 2;
    }

    public int getMinLightSection() {
        return this.heights.getMinSectionY() - 1;
    }

    public int getMaxLightSection() {
        // Example: with minimum -5 and 26 sections, this gives 21.
        return this.getMinLightSection() + this.getLightSectionCount();
    }

    /**
     * Cumulative {@code {blockEntries, skyEntries, skySeeds}} queue entries processed across
     * all runs.
     */
    public long[] entries() {
        // Each counter is read on its own, so the three values are not one atomic snapshot.
        return new long[]{
            this.blockEntries.get(), this.skyEntries.get(), this.skySeeds.get()
        };
    }

    /** Sets the pending work at or above which passes fan out. */
    void parallelWork(int withAtLeast) {
        // Only affects a pass when threads > 1. A value of zero or less then makes every such
        // check pass, because pending counts are never negative.
        this.parallelWork = withAtLeast;
    }

    /** Number of region-parallel batches that actually fanned out (vs took the serial path). */
    public int regionBatches() {
        // Incremented only when runRegions finds at least two regions.
        return this.regionBatches.get();
    }

    public boolean hasBlockLight() { return this.blockStore != null; }
    public boolean hasSkyLight() { return this.skyStore != null; }

    public LayerLightEventListener layerListener(LightLayer layer) {
        LightStore store = layer == LightLayer.BLOCK ? this.blockStore : this.skyStore;
        // A disabled layer gets the no-op dummy listener. An enabled layer gets one of the two
        // cached Listener instances.
        if (store == null) return LayerLightEventListener.DummyLightLayerEventListener.INSTANCE;
        return layer == LightLayer.BLOCK ? this.blockListener : this.skyListener;
    }

    /** Section type of a section for the given layer. */
    public LayerLightSectionStorage.SectionType sectionType(LightLayer layer, SectionPos pos) {
        LightStore store = layer == LightLayer.BLOCK ? this.blockStore : this.skyStore;
        if (store == null) return LayerLightSectionStorage.SectionType.EMPTY;
        // A state of 0 means EMPTY. Otherwise bit 0x20 picks the type: for example, 0x21 gives
        // LIGHT_AND_DATA and 0x01 gives LIGHT_ONLY.
        int state = store.sectionState(pos.asLong());
        if (state == 0) return LayerLightSectionStorage.SectionType.EMPTY;
        return (state & 0x20) != 0
            ? LayerLightSectionStorage.SectionType.LIGHT_AND_DATA
            : LayerLightSectionStorage.SectionType.LIGHT_ONLY;
    }

    /**
     * Instance initializers run before the constructor body. The listeners only hold the layer and
     * call back into the engine later.
     */
    private final LayerLightEventListener blockListener = new Listener(LightLayer.BLOCK);
    private final LayerLightEventListener skyListener = new Listener(LightLayer.SKY);
    /** Direction bits of a queue entry. */
    private static final long DIRECTION_BITS = 0x3F0L;

    /**
     * Layer-specific reads pass this listener's layer. The other calls act on the whole engine, so
     * for example checkBlock through the block listener also queues sky work.
     */
    private final class Listener implements LayerLightEventListener {
        private final LightLayer layer;

        private Listener(LightLayer layer) {
            this.layer = layer;
        }

        @Override
        public @Nullable DataLayer getDataLayerData(SectionPos pos) {
            return MelneVexLightEngine.this.getDataLayerData(this.layer, pos);
        }

        @Override
        public int getLightValue(BlockPos pos) {
            return MelneVexLightEngine.this.getLightValue(this.layer, pos);
        }

        @Override
        public void checkBlock(BlockPos pos) {
            MelneVexLightEngine.this.checkBlock(pos);
        }

        @Override
        public boolean hasLightWork() {
            return MelneVexLightEngine.this.hasLightWork();
        }

        @Override
        public int runLightUpdates() {
            return MelneVexLightEngine.this.runLightUpdates();
        }

        @Override
        public void updateSectionStatus(SectionPos pos, boolean removed) {
            // The removed argument is passed on as the empty flag.
            MelneVexLightEngine.this.updateSectionStatus(pos, removed);
        }

        @Override
        public void setLightEnabled(ChunkPos pos, boolean enable) {
            MelneVexLightEngine.this.setLightEnabled(pos, enable);
        }

        @Override
        public void propagateLightSources(ChunkPos pos) {
            MelneVexLightEngine.this.propagateLightSources(pos);
        }
    }

    // --- ExternalLight -- mini lights: effective emission = max(state emission, external)

    /**
     * Replaces every source one owner holds and re-checks each position whose value changed.
     */
    public void setExternalSources(Object owner, Long2ByteMap positions) {
        // set returns the positions whose external value changed. Each one is rechecked on both
        // layers so light can rise or fall there.
        LongList changed = this.external.set(owner, positions);
        for (int i = 0; i < changed.size(); i++) {
            this.checkBlock(BlockPos.of(changed.getLong(i)));
        }
    }

    public void clearExternalSources(Object owner) {
        // Replacing the owner's sources with an empty map drops all of them and rechecks every
        // position that changed.
        this.setExternalSources(owner, new Long2ByteOpenHashMap());
    }

    /**
     * Maps world coordinates to {@link ExternalLight}'s key space: through the wrap's chunk
     * mapping when present, packed coordinates otherwise.
     */
    long externalKey(int x, int y, int z) {
        LightWrap w = this.wrap;
        // Without a wrap, the key is simply the packed position.
        if (w == null) return BlockPos.asLong(x, y, z);
        // The shift and the mask split x and z into chunk and local parts, and this also works for
        // negative values. For example, x = -1 gives chunk -1 and local 15, and x = 37 gives chunk
        // 2 and local 5, so the result is mapped(2) * 16 + 5.
        int cx = x >> 4;
        int cz = z >> 4;
        return BlockPos.asLong(
            (w.chunkX(cx) << 4) + (x & 15),
            y,
            (w.chunkZ(cz) << 4) + (z & 15));
    }

    // --- internals

    private int pendingWork() {
        int work = 0;
        // Adds checks, decreases and increases over both enabled layers. It only decides whether
        // the two passes overlap. runLayer repeats the count for one layer.
        for (LightSolver solver : new LightSolver[]{this.blockSolver, this.skySolver}) {
            if (solver == null) continue;
            work += solver.checks.size() + solver.decreases.size() + solver.increases.size();
        }
        return work;
    }

    private int runLayer(LightSolver solver) {
        int count;
        // Per-layer threshold: one busy layer can fan out into regions even when the two passes
        // run one after the other.
        if (this.threads > 1 && solver.checks.size() + solver.decreases.size()
                + solver.increases.size() >= this.parallelWork) {
            count = this.runRegions(solver);
        } else {
            count = solver.solve();
        }
        (solver.sky ? this.skyEntries : this.blockEntries).addAndGet(count);
        // This runs after either path. runRegions leaves the original solver's queues empty, and
        // the store is published last so readers see the finished pass.
        solver.forget();
        solver.store.markNewInconsistencies();
        solver.store.publish();
        return count;
    }

    /**
     * Region-parallel propagate: pending work is grouped by chunk, chunks closer than
     * {@link #REGION_GAP} on both axes share a region, and each region is solved by its own
     * spare solver on the executor. Falls back to a serial solve when only one region results.
     */
    private int runRegions(LightSolver solver) {
        // Maps each chunk key to its index in chunks. The -1 default marks an unseen chunk, which
        // note depends on.
        Long2IntOpenHashMap chunkRegion = new Long2IntOpenHashMap();
        chunkRegion.defaultReturnValue(-1);
        // Each distinct chunk key appears once, in the order it was first seen across checks,
        // decreases and increases.
        List<long[]> chunks = new ArrayList<>(); // packed chunk key per distinct chunk
        LongIterator checks = solver.checks.iterator();
        while (checks.hasNext()) note(chunks, chunkRegion, checks.nextLong());
        for (int i = 0; i < solver.decreases.size(); i++) {
            note(chunks, chunkRegion, solver.decreases.node(i));
        }
        for (int i = 0; i < solver.increases.size(); i++) {
            note(chunks, chunkRegion, solver.increases.node(i));
        }

        // region[i] is the region id of chunk i. Ids are dense from 0, so the largest id plus one
        // is the region count.
        int[] region = regions(chunks);
        int regionCount = 0;
        for (int r : region) regionCount = Math.max(regionCount, r + 1);
        // With no pending entries (count 0) or a single region, the original solver solves
        // serially.
        if (regionCount <= 1) return solver.solve();

        this.regionBatches.incrementAndGet();
        List<LightSolver> spares = solver.sky ? this.spareSkySolvers : this.spareBlockSolvers;
        LightSolver[] parts = new LightSolver[regionCount];
        for (int r = 0; r < regionCount; r++) {
            // Spare solver r is reused if it exists. Otherwise a new one is created on the same
            // store and added to the pool, so all parts write into one shared store.
            parts[r] = spares.size() > r ? spares.get(r) : new LightSolver(this, solver.store);
            if (spares.size() <= r) spares.add(parts[r]);
        }
        // Second pass: each entry goes from chunkOf to its chunk index to its region's solver. It
        // uses the same mapping as the first pass, so every lookup finds a recorded chunk.
        checks = solver.checks.iterator();
        while (checks.hasNext()) {
            long node = checks.nextLong();
            parts[region[chunkRegion.get(this.chunkOf(node))]].checks.add(node);
        }
        for (int i = 0; i < solver.decreases.size(); i++) {
            long node = solver.decreases.node(i);
            parts[region[chunkRegion.get(this.chunkOf(node))]].decreases.add(node,
                solver.decreases.data(i));
        }
        for (int i = 0; i < solver.increases.size(); i++) {
            long node = solver.increases.node(i);
            parts[region[chunkRegion.get(this.chunkOf(node))]].increases.add(node,
                solver.increases.data(i));
        }
        // The original queues are emptied once distributed, so no entry is solved twice. trim(512)
        // shrinks the check set's backing table to hold about 512 entries.
        solver.checks.clear();
        solver.checks.trim(512);
        solver.decreases.clear();
        solver.increases.clear();
        var futures = new CompletableFuture[regionCount];
        for (int r = 0; r < regionCount; r++) {
            LightSolver part = parts[r];
            // Each region solves and then forgets its state on the executor, so the spare is empty
            // before it is reused.
            futures[r] = CompletableFuture.supplyAsync(() -> {
                int count = part.solve();
                part.forget();
                return count;
            }, this.executor);
        }
        int count = 0;
        // The cast unboxes the result of the untyped future array. join also waits until every
        // part has finished before returning.
        for (var future : futures) count += (int) (Integer) future.join();
        return count;
    }

    /** Packed chunk key of a node, through the wrap's chunk mapping when present. */
    private long chunkOf(long node) {
        // The arithmetic shift rounds down, so block -1 falls in chunk -1.
        int cx = BlockPos.getX(node) >> 4;
        int cz = BlockPos.getZ(node) >> 4;
        LightWrap w = this.wrap;
        return w == null ? ChunkPos.pack(cx, cz) : ChunkPos.pack(w.chunkX(cx), w.chunkZ(cz));
    }

    private void note(List<long[]> chunks, Long2IntOpenHashMap chunkRegion, long node) {
        long chunk = this.chunkOf(node);
        // Records a chunk only the first time it is seen.
        if (chunkRegion.get(chunk) >= 0) return;
        chunkRegion.put(chunk, chunks.size());
        chunks.add(new long[]{chunk});
    }

    /** Distance along one axis, measured around the ring when {@code period > 0}. */
    private static int apart(int a, int b, int period) {
        // Example: with a period of 32, chunks 1 and 30 are 29 apart directly but 3 apart around
        // the ring, so they count as neighbours. A period of 0 means plain distance.
        int d = Math.abs(a - b);
        return period > 0 ? Math.min(d, period - d) : d;
    }

    /**
     * Union-find over every pair of chunks. Two chunks join when they are less than REGION_GAP
     * apart on both axes, and the joins chain: chunks at x 0, 4 and 8 on the same z form one
     * region even though 0 and 8 are 8 apart.
     */
    private int[] regions(List<long[]> chunks) {
        int periodX = this.wrap == null ? 0 : this.wrap.sizeX();
        int periodZ = this.wrap == null ? 0 : this.wrap.sizeZ();
        int n = chunks.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        for (int i = 0; i < n; i++) {
            long a = chunks.get(i)[0];
            for (int j = i + 1; j < n; j++) {
                long b = chunks.get(j)[0];
                if (apart(ChunkPos.getX(a), ChunkPos.getX(b), periodX) < REGION_GAP
                        && apart(ChunkPos.getZ(a), ChunkPos.getZ(b), periodZ) < REGION_GAP) {
                    // Union by index: the lower root wins.
                    int ra = find(parent, i);
                    int rb = find(parent, j);
                    // Because the lower root always wins, each set's root is its smallest index.
                    // In the relabel loop the root is therefore reached before any other member,
                    // and region ids follow the first-seen chunk order.
                    if (ra != rb) parent[Math.max(ra, rb)] = Math.min(ra, rb);
                }
            }
        }
        int[] region = new int[n];
        int[] ids = new int[n];
        Arrays.fill(ids, -1);
        int next = 0;
        for (int i = 0; i < n; i++) {
            int root = find(parent, i);
            if (ids[root] < 0) ids[root] = next++;
            region[i] = ids[root];
        }
        return region;
    }

    /**
     * Path halving: each step points a node at its grandparent, which keeps later lookups short.
     */
    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /** Seeds block emission for a chunk from its emitters and external sources. */
    private void blockPropagateLightSources(ChunkPos pos) {
        // The column is enabled before seeding, even when the chunk turns out not to be loaded.
        this.blockStore.setLightEnabled(pos.x(), pos.z(), true);
        // The chunk position is recorded even when the chunk is not loaded. This marks the
        // chunk as queued before the early return.
        LightWrap w = this.wrap;
        int keyX = w == null ? pos.x() : w.chunkX(pos.x());
        int keyZ = w == null ? pos.z() : w.chunkZ(pos.z());
        // The key uses the wrapped coordinates. This matches blockSourcesQueued and the chunk keys
        // that ExternalLight.inChunk expects.
        this.blockPropagated.add(ChunkPos.pack(keyX, keyZ));

        LightChunk chunk = this.chunkSource.getChunkForLighting(pos.x(), pos.z());
        // An unloaded chunk enqueues nothing but still counts as seeded until the run ends.
        if (chunk == null) return;

        LightSolver solver = this.blockSolver;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // For each emitter, the effective emission is the larger of the state's emission and the
        // external value at the mapped key. For example, state 14 and external 10 enqueue 14, and
        // an external 15 raises it to 15.
        EmitterScan.find(chunk, (emitterPos, state) -> {
            int props = LightStateProps.of(state);
            int emission = LightStateProps.emission(props, state, this.level, mutable,
                emitterPos.getX(), emitterPos.getY(), emitterPos.getZ());
            int external = this.external.at(this.externalKey(
                emitterPos.getX(), emitterPos.getY(), emitterPos.getZ()));
            solver.enqueueIncrease(emitterPos.asLong(), LightEngine.QueueEntry.increaseLightFromEmission(
                Math.max(emission, external), LightStateProps.emptyShape(props)));
        });
        // External sources in this chunk are enqueued with their own value, which covers positions
        // that are not state emitters.
        if (this.external.any()) {
            BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
            for (long externalNode : this.external.inChunk(keyX, keyZ)) {
                // The external keys are in wrapped space. The node is rebuilt in this chunk's real
                // coordinates from the local x and z and the Y. For example, chunk x 2 gives base
                // 32, and local 5 gives 37.
                long node = BlockPos.asLong(
                    SectionPos.sectionToBlockCoord(pos.x()) + (BlockPos.getX(externalNode) & 15),
                    BlockPos.getY(externalNode),
                    SectionPos.sectionToBlockCoord(pos.z()) + (BlockPos.getZ(externalNode) & 15));
                // The block state is read only for the empty-shape flag of the queue entry. The
                // mutable position is reused across iterations.
                BlockState state = chunk.getBlockState(scan.set(node));
                solver.enqueueIncrease(node, LightEngine.QueueEntry.increaseLightFromEmission(
                    this.external.at(externalNode), LightStateProps.emptyShape(LightStateProps.of(state))));
            }
        }
    }

    private ChunkSkyLightSources skySources(int x, int z) {
        LightChunk chunk = this.chunkSource.getChunkForLighting(x, z);
        // An unloaded chunk returns the shared empty sources.
        return chunk != null ? chunk.getSkyLightSources() : this.emptySources;
    }

    private void skySetLightEnabled(ChunkPos pos, boolean enabled) {
        this.skyStore.setLightEnabled(pos.x(), pos.z(), enabled);
        // Disabling only updates the store. Nothing is filled.
        if (!enabled) return;

        ChunkSkyLightSources sources = this.skySources(pos.x(), pos.z());
        // Example: if the highest lowest source Y is 70, then highestNonSourceY is 69, which lies
        // in section 4, so sections from 5 upward are entirely sky sources.
        int highestNonSourceY = sources.getHighestLowestSourceY() - 1;
        int lowestFullySourceSectionY = SectionPos.blockToSectionCoord(highestNonSourceY) + 1;

        int topSectionY = this.skyStore.topSection(pos.x(), pos.z());
        int bottomSectionY = Math.max(this.skyStore.lowestY, lowestFullySourceSectionY);
        // topSection is an exclusive bound. Only layers that are still empty are filled to 15, and
        // layers that already hold data are left alone.
        for (int sectionY = topSectionY - 1; sectionY >= bottomSectionY; sectionY--) {
            NibbleLayer layer = this.skyStore.layerToWrite(SectionPos.asLong(pos.x(), sectionY, pos.z()));
            if (layer != null && layer.isEmpty()) layer.fill(15);
        }
    }

    /** Down, up, north, south, west, east -- the same bit order vanilla's queue entry emits. */
    private static final int[][] STEPS = {
        {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}
    };

    /** Clears each direction bit whose target block is fully opaque (dampening 15). */
    private long withoutOpaqueTargets(long data, int x, int y, int z) {
        // Direction d uses bit 0x10 << d, which lines up with the rows of STEPS. The six bits
        // together form DIRECTION_BITS.
        for (int d = 0; d < 6; d++) {
            long bit = 0x10L << d;
            if ((data & bit) != 0L
                    && LightStateProps.dampening(
                        this.seedReader.props(x + STEPS[d][0], y + STEPS[d][1], z + STEPS[d][2])) >= 15) {
                data &= ~bit;
            }
        }
        return data;
    }

    private void skyPropagateLightSources(ChunkPos pos) {
        // The shared reader is reset at the start of each chunk. This pass is the only user shown.
        this.seedReader.clear();
        this.skyStore.setLightEnabled(pos.x(), pos.z(), true);
        ChunkSkyLightSources sources = this.skySources(pos.x(), pos.z());
        // The four neighbours' sources decide sideways seeding along the chunk edges. Unloaded
        // neighbours read as having no sources.
        ChunkSkyLightSources north = this.skySources(pos.x(), pos.z() - 1);
        ChunkSkyLightSources south = this.skySources(pos.x(), pos.z() + 1);
        ChunkSkyLightSources west = this.skySources(pos.x() - 1, pos.z());
        ChunkSkyLightSources east = this.skySources(pos.x() + 1, pos.z());

        // Seed down from the topmost section of the column.
        LightStore.Column column = this.skyStore.column(pos.x(), pos.z());
        // With no column, the top equals lowestY, so the section loop below never runs.
        int topSectionY = column == null
            ? this.skyStore.lowestY : this.skyStore.topSection(column);
        int bottomSectionY = this.skyStore.lowestY;
        int minX = SectionPos.sectionToBlockCoord(pos.x());
        int minZ = SectionPos.sectionToBlockCoord(pos.z());

        // Lowest source Y of each column and of its four neighbours, read once for all sections.
        int[] lowest = new int[256];
        int[] neighbor = new int[256];
        int[] northOf = new int[256];
        int[] southOf = new int[256];
        int[] westOf = new int[256];
        int[] eastOf = new int[256];
        int highestAnySource = Integer.MIN_VALUE;
        int highestNeighbor = Integer.MIN_VALUE;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int i = x + z * 16;
                lowest[i] = sources.getLowestSourceY(x, z);
                // Columns on the chunk edge read the adjacent chunk's facing row or column. Inner
                // columns read this chunk's neighbouring column.
                northOf[i] = z == 0 ? north.getLowestSourceY(x, 15) : sources.getLowestSourceY(x, z - 1);
                southOf[i] = z == 15 ? south.getLowestSourceY(x, 0) : sources.getLowestSourceY(x, z + 1);
                westOf[i] = x == 0 ? west.getLowestSourceY(15, z) : sources.getLowestSourceY(x - 1, z);
                eastOf[i] = x == 15 ? east.getLowestSourceY(0, z) : sources.getLowestSourceY(x + 1, z);
                // neighbor[i] is the highest of the four neighbouring lowest sources. A position
                // below it has at least one neighbour column that is not sky-lit.
                neighbor[i] = Math.max(Math.max(northOf[i], southOf[i]), Math.max(westOf[i], eastOf[i]));
                highestAnySource = Math.max(highestAnySource, lowest[i]);
                highestNeighbor = Math.max(highestNeighbor, neighbor[i]);
            }
        }

        LightSolver solver = this.skySolver;
        for (int sectionY = topSectionY - 1; sectionY >= bottomSectionY; sectionY--) {
            long sectionNode = SectionPos.asLong(pos.x(), sectionY, pos.z());
            NibbleLayer layer = this.skyStore.layerToWrite(sectionNode);
            if (layer == null) continue;

            int sectionMinY = SectionPos.sectionToBlockCoord(sectionY);
            int sectionMaxY = sectionMinY + 15;

            // A section above every source here and in the neighbouring columns is fully lit.
            if (sectionMinY > highestAnySource && sectionMinY >= highestNeighbor) {
                layer.fill(15);
                continue;
            }

            boolean sourcesBelow = false;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int i = x + z * 16;
                    int lowestSourceY = lowest[i];
                    // Only columns whose sources reach this section's top or lower are written.
                    if (lowestSourceY <= sectionMaxY) {
                        int neighborLowest = neighbor[i];
                        // Every source position in the section is set to 15, from the section top
                        // down to the column's lowest source or the section bottom.
                        for (int y = sectionMaxY; y >= Math.max(sectionMinY, lowestSourceY); y--) {
                            layer.setLevel(NibbleLayer.index(x, y, z), 15);
                            // Seed at the lowest source and wherever a neighbouring column is not sky-lit
                            if (y == lowestSourceY || y < neighborLowest) {
                                long data = LightEngine.QueueEntry.increaseSkySourceInDirections(
                                    y == lowestSourceY,
                                    y < northOf[i],
                                    y < southOf[i],
                                    y < westOf[i],
                                    y < eastOf[i]);
                                // Directions that point into fully opaque blocks are dropped. An
                                // entry is enqueued only if some direction remains.
                                data = this.withoutOpaqueTargets(data, minX + x, y, minZ + z);
                                if ((data & DIRECTION_BITS) != 0L) {
                                    this.skySeeds.incrementAndGet();
                                    solver.enqueueIncrease(BlockPos.asLong(minX + x, y, minZ + z), data);
                                }
                            }
                        }
                        // Marks that some column's sources continue below this section.
                        if (lowestSourceY < sectionMinY) sourcesBelow = true;
                    }
                }
            }
            // When no column continues below, lower sections get nothing from this column, so
            // seeding for the whole chunk ends here and lower layers keep their current data.
            if (!sourcesBelow) return;
        }
    }

}
