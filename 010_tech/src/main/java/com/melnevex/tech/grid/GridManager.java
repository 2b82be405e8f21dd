package com.melnevex.tech.grid;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Per-level cache of {@link Grid Grids}, built by exploring conductors with {@link GridGraph}
 * and indexed both by member node and by chunk.
 *
 * One of these exists per {@link ServerLevel} via {@link #of}. All calls are server-thread only,
 * checked by {@link ServerThread} when enabled.
 *
 * <h2>Invalidation</h2>
 *
 * Cached grids are dropped when a block around one of their members is invalidated, or when a
 * chunk they reach into is invalidated; the next {@link #get} rebuilds them.
 */
public final class GridManager {

    /**
     * Read-only view of a level, so the manager can also be used without a live
     * {@link ServerLevel}.
     */
    public interface Access {
        boolean isLoaded(BlockPos pos);

        BlockState state(BlockPos pos);
    }

    /**
     * Hook for state kept elsewhere that depends on the same structural changes this manager
     * sees.
     */
    public interface Listener {
        /**
         * Grids with members in this chunk were dropped.
         */
        void chunkChanged(ChunkPos chunk);

        /**
         * Something changed at {@code pos}. {@code kind} is 0 when a conductor may have been
         * placed or removed there and grids around it were dropped, 1 when only a neighbour
         * changed and no grid was dropped.
         */
        void blocksChanged(BlockPos pos, int kind);

    }

    /**
     * Weak-keyed on the level so that managers of unloaded levels can be collected.
     */
    private static final Map<ServerLevel, GridManager> LEVELS = new WeakHashMap<>();

    /**
     * Drops the managers of all levels.
     */
    public static void clearAll() {
        LEVELS.clear();
    }

    /**
     * The manager that {@link #of} already made for {@code level}, or {@code null} if there is
     * none; never creates one.
     */
    @Nullable
    public static GridManager existing(ServerLevel level) {
        ServerThread.check(level, "GridManager");
        return LEVELS.get(level);
    }

    public static GridManager of(ServerLevel level) {
        ServerThread.check(level, "GridManager");
        // The Access reads straight from the level, and the server is kept so later calls can
        // check the thread.
        return LEVELS.computeIfAbsent(level, l -> new GridManager(
                new Access() {
                    @Override
                    public boolean isLoaded(BlockPos pos) {
                        return l.isLoaded(pos);
                    }

                    @Override
                    public BlockState state(BlockPos pos) {
                        return l.getBlockState(pos);
                    }
                },
                l.getServer()));
    }

    /**
     * Node -> Grid, one map per kind, so an invalidation of one kind cannot flush another.
     */
    private final Map<GridKind, Long2ObjectOpenHashMap<Grid>> byNode = new HashMap<>();

    /**
     * Chunk -> the Grids with at least one member in that chunk.
     */
    private final Long2ObjectOpenHashMap<Set<Grid>> byChunk = new Long2ObjectOpenHashMap<>();

    /**
     * Attached listeners, one per type, notified in attachment order.
     */
    private final Map<Class<?>, Listener> listeners = new LinkedHashMap<>();

    private final Access access;

    @Nullable
    private final MinecraftServer server;
    private long nextId = 1;

    /**
     * With no server, every thread check in this manager does nothing.
     */
    public GridManager(Access access) {
        this(access, null);
    }

    private GridManager(Access access, @Nullable MinecraftServer server) {
        this.access = access;
        this.server = server;
    }

    /**
     * The Grid {@code pos} belongs to, building it if needed. {@code null} if {@code pos} is
     * not cached and is either not loaded or not a conductor of {@code kind}.
     */
    @Nullable
    public Grid get(GridKind kind, BlockPos pos) {
        ServerThread.check(this.server, "GridManager");
        // One index per kind, created lazily, so a kind that was never queried has no map and its
        // invalidations skip it.
        Long2ObjectOpenHashMap<Grid> index = this.byNode.computeIfAbsent(kind, k -> new Long2ObjectOpenHashMap<>());

        // A cached member is returned even if its chunk has since unloaded.
        Grid hit = index.get(pos.asLong());
        if (hit != null) return hit;

        // Only a loaded conductor of this kind can start a build; anything else caches nothing, so
        // a later call tries again.
        if (!this.access.isLoaded(pos) || !kind.conductor().test(this.access.state(pos))) return null;

        return build(kind, pos, index);
    }

    /**
     * The listener attached for {@code type}, created with {@code make} on the first call and
     * the same instance on every later one.
     */
    @SuppressWarnings("unchecked")
    public <T extends Listener> T attach(Class<T> type, Supplier<T> make) {
        ServerThread.check(this.server, "GridManager");
        // The stored listener is cast to type, so a supplier returning another class throws
        // ClassCastException here.
        return type.cast(this.listeners.computeIfAbsent(type, t -> make.get()));
    }

    private Grid build(GridKind kind, BlockPos start, Long2ObjectOpenHashMap<Grid> index) {
        BlockPos.MutableBlockPos node = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();

        // Two reused cursors, so the walk allocates no BlockPos per node.
        GridGraph.Result result = GridGraph.explore(start.asLong(), (long p, GridGraph.Walk walk, LongConsumer edge) -> {
            // The walk runs on packed longs; node and next are reset for every visit.
            node.set(p);
            BlockState here = this.access.state(node);

            for (Direction dir : Direction.values()) {
                next.setWithOffset(node, dir);

                // A neighbour in an unloaded chunk marks the walk incomplete.
                if (!this.access.isLoaded(next)) {
                    walk.incomplete();
                    continue;
                }

                BlockState there = this.access.state(next);

                if (!kind.conductor().test(there)) continue;

                // An edge needs both a conductor of this kind and the kind's join rule to accept
                // the pair in this direction.
                if (kind.joins().joins(here, there, dir)) edge.accept(next.asLong());
            }
        }, kind.maxNodes());

        // A capped walk is reported as incomplete as well.
        Grid grid = new Grid(this.nextId++, kind, result.nodes(), result.capped(),
                result.incomplete() || result.capped());
        // Every member is indexed by node and by chunk, so a later invalidation of any member or
        // its chunk finds this grid.
        LongIterator members = result.nodes().iterator();
        while (members.hasNext()) {
            long pos = members.nextLong();
            index.put(pos, grid);
            this.byChunk.computeIfAbsent(chunkKey(pos), k -> new HashSet<>()).add(grid);
        }
        return grid;
    }

    /**
     * Drops every cached Grid, of any kind, that contains {@code pos} or one of its six
     * neighbours, then notifies listeners.
     */
    public void invalidate(BlockPos pos) {
        ServerThread.check(this.server, "GridManager");
        // Grids are gathered first and dropped afterwards, since forget removes entries from the
        // same indexes being read.
        List<Grid> doomed = new ArrayList<>();
        for (Long2ObjectOpenHashMap<Grid> index : this.byNode.values()) collectAround(index, pos, doomed);
        doomed.forEach(this::forget);

        // Listeners get kind 0 even when no grid was cached around pos.
        this.listeners.values().forEach(l -> l.blocksChanged(pos, 0));
    }

    /**
     * Like {@link #invalidate(BlockPos)}, but only drops Grids of {@code kind}. Listeners are
     * notified either way.
     */
    public void invalidate(GridKind kind, BlockPos pos) {
        ServerThread.check(this.server, "GridManager");
        Long2ObjectOpenHashMap<Grid> index = this.byNode.get(kind);
        if (index != null) {
            List<Grid> doomed = new ArrayList<>();
            collectAround(index, pos, doomed);
            doomed.forEach(this::forget);
        }
        // Listeners are told even when this kind has no index yet.
        this.listeners.values().forEach(l -> l.blocksChanged(pos, 0));
    }

    /**
     * Notifies listeners that a neighbour of {@code pos} changed; drops no Grid.
     */
    public void neighbourChanged(BlockPos pos) {
        ServerThread.check(this.server, "GridManager");
        this.listeners.values().forEach(l -> l.blocksChanged(pos, 1));
    }

    /**
     * Drops every Grid with a member in {@code chunk}, then notifies listeners.
     */
    public void invalidateChunk(ChunkPos chunk) {
        ServerThread.check(this.server, "GridManager");
        forgetChunk(chunk);
        this.listeners.values().forEach(l -> l.chunkChanged(chunk));
    }

    /**
     * Like {@link #invalidateChunk}, but also drops Grids in the four adjacent chunks.
     * Listeners are only told about {@code chunk} itself.
     */
    public void invalidateChunkAndNeighbours(ChunkPos chunk) {
        ServerThread.check(this.server, "GridManager");
        forgetChunk(chunk);
        forgetChunk(new ChunkPos(chunk.x() + 1, chunk.z()));
        forgetChunk(new ChunkPos(chunk.x() - 1, chunk.z()));
        forgetChunk(new ChunkPos(chunk.x(), chunk.z() + 1));
        forgetChunk(new ChunkPos(chunk.x(), chunk.z() - 1));
        // Only the centre chunk reaches listeners, although grids of up to five chunks may have
        // been dropped.
        this.listeners.values().forEach(l -> l.chunkChanged(chunk));
    }

    /**
     * Number of distinct Grids currently cached.
     */
    public int cachedGrids() {
        Set<Grid> seen = new HashSet<>();
        // A grid appears once per member in its index, so the set counts each grid once; grids of
        // different kinds never share an entry.
        this.byNode.values().forEach(index -> seen.addAll(index.values()));
        return seen.size();
    }

    /**
     * The Grid at {@code pos} plus those of its six face-neighbours.
     */
    private static void collectAround(Long2ObjectOpenHashMap<Grid> index, BlockPos pos, List<Grid> out) {
        collect(index, pos, out);
        for (Direction dir : Direction.values()) collect(index, pos.relative(dir), out);
    }

    /**
     * Drops every Grid with a member in {@code chunk}. Iterates a copy, since forgetting
     * modifies the set.
     */
    private void forgetChunk(ChunkPos chunk) {
        Set<Grid> doomed = this.byChunk.get(chunk.pack());
        // The copy is taken because forget removes grids from this same set while the loop runs.
        if (doomed != null) List.copyOf(doomed).forEach(this::forget);
    }

    private static void collect(Long2ObjectOpenHashMap<Grid> index, BlockPos pos, List<Grid> out) {
        Grid hit = index.get(pos.asLong());
        if (hit != null) out.add(hit);
    }

    private void forget(Grid grid) {
        Long2ObjectOpenHashMap<Grid> index = this.byNode.get(grid.kind());
        LongIterator members = grid.nodes().iterator();
        while (members.hasNext()) {
            long pos = members.nextLong();
            // Checks identity before removing, so a node already taken over by a newer grid of the
            // same kind is left alone.
            if (index != null && index.get(pos) == grid) index.remove(pos);

            // Only this grid: a chunk may hold members of several.
            Set<Grid> chunk = this.byChunk.get(chunkKey(pos));
            if (chunk != null) {
                chunk.remove(grid);
                // Empty chunk sets are removed, so byChunk only holds chunks that still have
                // cached grids.
                if (chunk.isEmpty()) this.byChunk.remove(chunkKey(pos));
            }
        }
    }

    private static long chunkKey(long packedBlock) {
        // Block X and Z are shifted down to chunk coordinates, e.g. block x = -1 gives chunk -1
        // and x = 16 gives chunk 1.
        return ChunkPos.pack(
                SectionPos.blockToSectionCoord(BlockPos.getX(packedBlock)),
                SectionPos.blockToSectionCoord(BlockPos.getZ(packedBlock)));
    }
}
