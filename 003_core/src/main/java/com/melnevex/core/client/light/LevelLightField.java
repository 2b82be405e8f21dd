package com.melnevex.core.client.light;

import com.mojang.renderpearl.api.commands.RenderPass;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * One level's light volume, the brick cache baked from it, and its GPU copy.
 *
 * <p>Changes to the source set are applied against a time budget per frame, the
 * longest-waiting first; the rest wait for later frames.
 */
final class LevelLightField implements AutoCloseable {
    /** Time per frame for applying source changes. */
    private static final long BUDGET_NANOS = 200_000L;

    /** The light grows in instead of popping against whatever stood before. */
    private static final float FADE_NANOS = 250_000_000f;

    final ClientLevel level;
    final LightVolume volume;
    final BrickCache bricks = new BrickCache();
    private final DynamicLightGpu gpu = new DynamicLightGpu();

    /** The frame last updated, and the frame that last used this field (read by the sweep). */
    long updatedFrame = -1L;
    long usedFrame;

    /** 0..1; new sources fade in rather than snapping. */
    private float strength;
    private long lastNanos;

    private double nanosPerChange = 100_000.0;

    /** Source id to what has been applied to the volume. */
    private final Int2LongOpenHashMap appliedCell = new Int2LongOpenHashMap();
    private final Int2IntOpenHashMap appliedLevel = new Int2IntOpenHashMap();
    /** Source id to the frames it has been waiting, for fairness. */
    private final Int2IntOpenHashMap waiting = new Int2IntOpenHashMap();
    private final IntOpenHashSet present = new IntOpenHashSet();

    /** Per source level, the cells currently injecting light through portals. */
    private final Map<ClientLevel, Long2IntOpenHashMap> injected = new IdentityHashMap<>();
    private boolean injectedChanged;

    private int[] wantIds = new int[64];
    private long[] wantCells = new long[64];
    private int[] wantLevels = new int[64];
    /** &gt;= 0: index into the latest scan. &lt; 0: an applied id now gone (-1 - id). */
    private int[] candidates = new int[128];
    private long[] cells = new long[64];
    private int[] levels = new int[64];

    LevelLightField(final ClientLevel level) {
        this.level = level;
        final BlockMedia media = new BlockMedia(level);
        this.volume = new LightVolume(media, media);
        this.lastNanos = System.nanoTime();
    }

    /**
     * Applies source changes, updates the volume and bricks, and hands the result to the GPU.
     *
     * @param upload whether to upload to the GPU; otherwise the GPU copy is marked stale.
     */
    void update(final long frame, final @Nullable LightSources sources, final float partialTick,
            final boolean upload) {
        this.usedFrame = frame;
        // usedFrame is set before the check, so a repeat call in the same frame still counts as
        // use for the sweep.
        if (this.updatedFrame == frame) {
            return;
        }
        this.updatedFrame = frame;

        // Null sources give zero wanted, so every applied source becomes a removal candidate in
        // schedule.
        final int wanted = sources == null ? 0 : sources.positions(partialTick, wantIds, wantCells, wantLevels);
        final int changes = schedule(wanted);
        if (changes > 0 || this.injectedChanged) {
            this.injectedChanged = false;
            setSources();
        }

        final long start = System.nanoTime();
        this.volume.update();
        final long took = System.nanoTime() - start;
        if (changes > 0) {
            // Exponential average of cost per change, floored at 5 µs so one cheap frame cannot
            // grant a huge budget; with the 200 µs budget at 100 µs per change, 2 changes fit.
            this.nanosPerChange = 0.8 * this.nanosPerChange + 0.2 * Math.max(5_000.0, (double) took / changes);
        }

        this.bricks.apply(this.volume);
        if (this.bricks.takeFull()) {
            DynamicLights.warnFull();
        }

        final long now = System.nanoTime();
        // Strength rises by elapsed time over 250 ms, so a field reaches full strength about a
        // quarter second after creation, capped at 1.
        this.strength = Math.min(1f, this.strength + (now - this.lastNanos) / FADE_NANOS);
        this.lastNanos = now;
        if (upload) {
            this.gpu.upload(this.bricks, this.strength);
        } else {
            this.gpu.markStale();
        }

        // Portal neighbours learn about changed exits here.
        if (this.volume.takeExitsChanged()) {
            DynamicLights.portalExits(this);
        }
    }

    /** Returns how many changes were applied this frame; the rest wait for later frames. */
    private int schedule(final int wanted) {
        this.present.clear();
        int candidateCount = 0;
        for (int i = 0; i < wanted; i++) {
            final int id = this.wantIds[i];
            this.present.add(id);
            // A source already applied with the same cell and level needs no change and its wait
            // count resets.
            if (this.appliedCell.containsKey(id)
                    && this.appliedCell.get(id) == this.wantCells[i]
                    && this.appliedLevel.get(id) == this.wantLevels[i]) {
                this.waiting.remove(id);
                continue;
            }
            this.waiting.addTo(id, 1);
            candidateCount = addCandidate(candidateCount, i);
        }
        for (final int id : this.appliedCell.keySet()) {
            if (!this.present.contains(id)) {
                this.waiting.addTo(id, 1);
                // Removed sources are encoded as -1 - id so they stay negative for any id of zero
                // or more and share the candidate array with scan indices.
                candidateCount = addCandidate(candidateCount, -1 - id);
            }
        }
        if (candidateCount == 0) {
            return 0;
        }

        // At least one change is applied each frame even over budget, so pending changes always
        // make progress.
        final int allowed = (int) Math.max(1.0, Math.min(candidateCount, BUDGET_NANOS / this.nanosPerChange));
        // Sorting is only needed when some candidates are left out; otherwise all are applied in
        // any order.
        if (allowed < candidateCount) {
            sortByWait(candidateCount);
        }
        for (int c = 0; c < allowed; c++) {
            final int candidate = this.candidates[c];
            if (candidate >= 0) {
                final int id = this.wantIds[candidate];
                this.appliedCell.put(id, this.wantCells[candidate]);
                this.appliedLevel.put(id, this.wantLevels[candidate]);
                this.waiting.remove(id);
            } else {
                final int id = -1 - candidate;
                this.appliedCell.remove(id);
                this.appliedLevel.remove(id);
                this.waiting.remove(id);
            }
        }
        return allowed;
    }

    private int addCandidate(final int count, final int candidate) {
        if (count == this.candidates.length) {
            this.candidates = Arrays.copyOf(this.candidates, count * 2);
        }
        this.candidates[count] = candidate;
        return count + 1;
    }

    private void sortByWait(final int count) {
        // Insertion sort, longest wait first.
        for (int i = 1; i < count; i++) {
            final int candidate = this.candidates[i];
            final int wait = waitOf(candidate);
            int j = i - 1;
            while (j >= 0 && waitOf(this.candidates[j]) < wait) {
                this.candidates[j + 1] = this.candidates[j];
                j--;
            }
            this.candidates[j + 1] = candidate;
        }
    }

    private int waitOf(final int candidate) {
        return this.waiting.get(candidate >= 0 ? this.wantIds[candidate] : -1 - candidate);
    }

    /**
     * Hands the volume what has actually been applied, plus what portals inject, not what
     * the scan found.
     */
    private void setSources() {
        int size = this.appliedCell.size();
        for (final Long2IntOpenHashMap cellsIn : this.injected.values()) {
            size += cellsIn.size();
        }
        if (this.cells.length < size) {
            this.cells = new long[size];
            this.levels = new int[size];
        }
        // The arrays are only grown, so n, not the array length, tells the volume how many entries
        // are valid.
        int n = 0;
        for (final Int2LongMap.Entry e : this.appliedCell.int2LongEntrySet()) {
            this.cells[n] = e.getLongValue();
            this.levels[n++] = this.appliedLevel.get(e.getIntKey());
        }
        for (final Long2IntOpenHashMap cellsIn : this.injected.values()) {
            for (final Long2IntMap.Entry e : cellsIn.long2IntEntrySet()) {
                this.cells[n] = e.getLongKey();
                this.levels[n++] = e.getIntValue();
            }
        }
        this.volume.setSources(this.cells, this.levels, n);
    }

    /**
     * Light arriving from another level through portals. An empty map clears what had
     * been injected.
     */
    void inject(final ClientLevel from, final Long2IntOpenHashMap arriving) {
        final Long2IntOpenHashMap old = this.injected.get(from);
        // Empty arriving with no previous entry, or an equal map, is a no-op and does not trigger
        // setSources.
        if (arriving.isEmpty() ? old == null : arriving.equals(old)) {
            return;
        }
        if (arriving.isEmpty()) {
            this.injected.remove(from);
        } else {
            // The map is kept by reference, not copied; the caller builds a fresh map per call.
            this.injected.put(from, arriving);
        }
        this.injectedChanged = true;
    }

    boolean fedByPortals() {
        return !this.injected.isEmpty();
    }

    void blockChanged(final int x, final int y, final int z, final BlockState state) {
        final int medium = BlockMedia.medium(state);
        // Shape data is read only when bit 0x10 of the medium is set; otherwise zero is passed.
        this.volume.blockChanged(x, y, z, medium, (medium & 0x10) != 0 ? BlockMedia.shape(state) : 0);
    }

    void columnChanged(final int chunkX, final int chunkZ) {
        this.volume.columnChanged(chunkX, chunkZ);
    }

    int level(final int x, final int y, final int z) {
        return this.volume.level(x, y, z);
    }

    boolean drawable() {
        return this.gpu.ready() && this.bricks.size() > 0;
    }

    void bind(final RenderPass pass) {
        this.gpu.bind(pass);
    }

    @Override
    public void close() {
        this.gpu.close();
        this.volume.clear();
        this.bricks.clear();
    }
}
