package com.melnevex.core.light;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LightEngine;

/**
 * Flood fill of one light layer over a {@link LightStore}: checked blocks are re-evaluated,
 * decreases clear the light a changed block used to give (queued in {@link #decreases}), and
 * increases spread light outwards (queued in {@link #increases}), each step losing the opacity of
 * the block it enters. Sky light at 15 falls straight down through blocks that do not dampen it.
 *
 * <p>Queue entries use the layout of {@link LightEngine.QueueEntry}: the level in bits 0-3, one
 * bit per direction still to go in bits 4-9 (down, up, north, south, west, east), 0x400 when the
 * step leaves an empty shape, 0x800 when the level is the block's own emission.</p>
 */
final class LightSolver {
    /** Counts solver work for the engine's periodic log ({@code -Dmelnevex.light.stats=true}). */
    static final boolean STATS = Boolean.getBoolean("melnevex.light.stats");
    /** Increases that stayed in their chunk, per layer (0 block, 1 sky). */
    static final LongAdder[] OWN = {new LongAdder(), new LongAdder()};
    /** Increases that crossed into another chunk, per layer (0 block, 1 sky). */
    static final LongAdder[] LEAK = {new LongAdder(), new LongAdder()};
    /** Emitters a check did not queue again because their chunk's sources were already queued. */
    static final LongAdder QUEUED_EMITTER_SKIPS = new LongAdder();

    private static final long LEVEL = 0xFL;
    /**
     * Direction d has the bit 0x10 << d. With the order of DIRECTIONS, d ^ 1 is the opposite
     * direction: down and up, north and south, west and east.
     */
    private static final long ALL_DIRECTIONS = 0x3F0L;
    private static final long FROM_EMPTY_SHAPE = 0x400L;
    private static final long FROM_EMISSION = 0x800L;
    /**
     * This order must match the bit layout and keep opposites paired for d ^ 1.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    final MelneVexLightEngine engine;
    final LightStore store;
    final boolean sky;
    /** Blocks to re-evaluate. */
    final LongOpenHashSet checks = new LongOpenHashSet();
    final LongQueue decreases = new LongQueue();
    final LongQueue increases = new LongQueue();
    private final ChunkReader reader;
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private final int stat;

    LightSolver(MelneVexLightEngine engine, LightStore store) {
        this.engine = engine;
        this.store = store;
        this.sky = store.sky;
        this.stat = this.sky ? 1 : 0;
        // Each solver has its own reader, as a reader serves one thread.
        this.reader = new ChunkReader(engine.chunkSource, engine);
    }

    boolean hasWork() {
        return !this.checks.isEmpty() || !this.decreases.isEmpty() || !this.increases.isEmpty();
    }

    void enqueueIncrease(long node, long data) {
        this.increases.add(node, data);
    }

    void enqueueDecrease(long node, long data) {
        this.decreases.add(node, data);
    }

    /** Forgets what the reader looked up, so the next pass reads the chunks afresh. */
    void forget() {
        this.reader.clear();
    }

    /** Runs the checks, then every decrease, then every increase; returns the entries processed. */
    int solve() {
        int count = 0;
        // check() only fills the queues, never the set, so iterating here and clearing afterwards
        // is sound.
        LongIterator iterator = this.checks.iterator();
        while (iterator.hasNext()) {
            this.check(iterator.nextLong());
            count++;
        }
        this.checks.clear();
        // Every decrease runs before any increase, so light is spread again only once the stale
        // light is fully cleared.
        while (!this.decreases.isEmpty()) {
            long node = this.decreases.peekNode();
            long data = this.decreases.peekData();
            // An entry is a node and its data, read before popping. Entries queued while draining
            // are handled in the same loop.
            this.decreases.pop();
            this.decrease(node, data);
            count++;
        }
        while (!this.increases.isEmpty()) {
            long node = this.increases.peekNode();
            long data = this.increases.peekData();
            this.increases.pop();
            this.increase(node, data);
            count++;
        }
        // Stale entries that were popped and skipped are counted too.
        return count;
    }

    // --- rules

    /** The light a block gives by itself: its emission (block) or 15 where the sky reaches (sky). */
    private int ownLight(int x, int y, int z, BlockState state, int props) {
        if (this.sky) {
            // At or above the lowest source the sky gives 15, and an unloaded column gives none.
            return y >= this.reader.lowestSource(x, z) ? 15 : 0;
        }
        int emission = LightStateProps.emission(props, state, this.engine.level, this.cursor, x, y, z);
        // A block's light is the brighter of its emission and any external light there.
        return Math.max(emission, this.engine.external.at(this.engine.externalKey(x, y, z)));
    }

    /** Re-evaluates a block: its old light is cleared, then its own light spread again. */
    private void check(long node) {
        int x = BlockPos.getX(node);
        int y = BlockPos.getY(node);
        int z = BlockPos.getZ(node);
        this.recheck(node, x, y, z);
        // Only the sky layer has column effects below a changed block.
        if (!this.sky) return;
        // The column below may have gained or lost the sky: walk down while its cells disagree.
        int lowest = this.reader.lowestSource(x, z);
        // The walk ends only at an unwritable cell or one that already agrees with the sky.
        for (int below = y - 1; ; below--) {
            long cell = BlockPos.asLong(x, below, z);
            if (!this.store.writable(cell)) break;
            int level = this.store.level(cell);
            boolean source = below >= lowest;
            if ((source && level < 15) || (!source && level == 15)) {
                this.recheck(cell, x, below, z);
            } else {
                break;
            }
        }
    }

    private void recheck(long node, int x, int y, int z) {
        if (!this.store.writable(node)) return;
        BlockState state = this.reader.state(x, y, z);
        int props = LightStateProps.of(state);
        int old = this.store.level(node);
        // The old light is zeroed, and a decrease at its old level goes out in all six directions
        // to clear what it fed.
        if (old > 0) {
            this.store.set(node, 0);
            this.enqueueDecrease(node, ALL_DIRECTIONS | old);
        }
        int own = this.ownLight(x, y, z, state, props);
        if (own > 0) {
            // The block stays at 0 here until its chunk's queued emission entry raises it again.
            if (!this.sky && this.engine.blockSourcesQueued(x >> 4, z >> 4)) {
                // The chunk's emitters and external sources were queued this run; this one is
                // among them.
                QUEUED_EMITTER_SKIPS.increment();
                return;
            }
            this.store.set(node, own);
            // The entry is flagged as emission, so increase() raises the block even if another
            // light reached it first.
            this.enqueueIncrease(node, LightEngine.QueueEntry.increaseLightFromEmission(own,
                LightStateProps.emptyShape(props)));
        }
    }

    /** Clears the light a block at {@code data}'s level used to give its neighbours. */
    private void decrease(long node, long data) {
        int from = (int) (data & LEVEL);
        int x = BlockPos.getX(node);
        int y = BlockPos.getY(node);
        int z = BlockPos.getZ(node);
        for (int d = 0; d < 6; d++) {
            // Only directions still flagged are followed; the way back to the cleared block is
            // not.
            if ((data & (0x10L << d)) == 0L) continue;
            Direction direction = DIRECTIONS[d];
            int nx = x + direction.getStepX();
            int ny = y + direction.getStepY();
            int nz = z + direction.getStepZ();
            long next = BlockPos.asLong(nx, ny, nz);
            if (!this.store.writable(next)) continue;
            int level = this.store.level(next);
            if (level == 0) continue;
            // Sky at 15 keeps 15 going down, so a 15 below a cleared 15 came from it too.
            boolean fed = this.sky && d == 0 && from == 15 ? level <= 15 : level <= from - 1;
            // A queued decrease must not walk back into the block that was just cleared.
            long skipBack = ALL_DIRECTIONS & ~(0x10L << (d ^ 1));
            if (fed) {
                BlockState state = this.reader.state(nx, ny, nz);
                int props = LightStateProps.of(state);
                int own = this.ownLight(nx, ny, nz, state, props);
                this.store.set(next, 0);
                // If its own light is at least what it had, nothing it fed depended on the cleared
                // light.
                if (own < level) this.enqueueDecrease(next, skipBack | level);
                if (own > 0) {
                    this.store.set(next, own);
                    this.enqueueIncrease(next, LightEngine.QueueEntry.increaseLightFromEmission(own,
                        LightStateProps.emptyShape(props)));
                }
            } else {
                // Lit from elsewhere: spread that light back into the cleared block.
                BlockState state = this.reader.state(nx, ny, nz);
                // Only the direction back is flagged, and the entry is not an emission, so it is
                // dropped if the neighbour's level changes first.
                this.enqueueIncrease(next, (0x10L << (d ^ 1)) | level
                    | (LightStateProps.emptyShape(LightStateProps.of(state)) ? FROM_EMPTY_SHAPE : 0L));
            }
        }
    }

    /** Spreads a block's light to its neighbours, each losing the opacity of the block entered. */
    private void increase(long node, long data) {
        int from = (int) (data & LEVEL);
        int stored = this.store.level(node);
        // Only emission entries check writability; other entries were written before they were
        // queued.
        if ((data & FROM_EMISSION) != 0L) {
            // A block's own light: raise it to the emission unless it is already brighter.
            if (stored > from || !this.store.writable(node)) return;
            if (stored < from) this.store.set(node, from);
        } else if (stored != from) {
            // A stale entry: the block's light changed since it was queued.
            return;
        }
        int x = BlockPos.getX(node);
        int y = BlockPos.getY(node);
        int z = BlockPos.getZ(node);
        BlockState state = null;
        int props = 0;
        // A block left through an empty shape is treated as air, saving a state read.
        if ((data & FROM_EMPTY_SHAPE) == 0L) {
            state = this.reader.state(x, y, z);
            props = LightStateProps.of(state);
        } else {
            state = Blocks.AIR.defaultBlockState();
            props = LightStateProps.of(state);
        }
        for (int d = 0; d < 6; d++) {
            if ((data & (0x10L << d)) == 0L) continue;
            Direction direction = DIRECTIONS[d];
            int nx = x + direction.getStepX();
            int ny = y + direction.getStepY();
            int nz = z + direction.getStepZ();
            long next = BlockPos.asLong(nx, ny, nz);
            if (!this.store.writable(next)) continue;
            int current = this.store.level(next);
            // A neighbour already at from - 1 or above cannot gain, except sky at 15 falling onto
            // a cell below 15.
            if (current >= from - 1 && !(this.sky && d == 0 && from == 15 && current < 15)) continue;
            BlockState nextState = this.reader.state(nx, ny, nz);
            int nextProps = LightStateProps.of(nextState);
            // Sky at 15 stays 15 straight down through blocks that do not dampen; otherwise the
            // level drops by the opacity entered. Example: 12 into opacity 1 gives 11.
            int level = this.sky && d == 0 && from == 15 && LightStateProps.dampening(nextProps) == 0
                ? 15 : from - LightStateProps.opacity(nextProps);
            if (level <= current) continue;
            // Shapes between the two faces may still block the light.
            if (state != null && LightStateProps.occludes(props, state, nextProps, nextState, direction)) continue;
            this.store.set(next, level);
            if (STATS) {
                ((x >> 4) == (nx >> 4) && (z >> 4) == (nz >> 4) ? OWN : LEAK)[this.stat].increment();
            }
            // A level of 1 is not queued: from 1 every neighbour already meets from - 1 = 0, so it
            // could spread nothing.
            if (level > 1) {
                this.enqueueIncrease(next, (ALL_DIRECTIONS & ~(0x10L << (d ^ 1))) | level
                    | (LightStateProps.emptyShape(nextProps) ? FROM_EMPTY_SHAPE : 0L));
            }
        }
    }
}
