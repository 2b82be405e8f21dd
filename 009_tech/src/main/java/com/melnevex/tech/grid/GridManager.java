package com.melnevex.tech.grid;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Lazy CTM-style grid discovery for every {@link GridKind} on one level.
 *
 * <p>There is no tick loop and no per-tick mutation. A grid comes into
 * existence when {@link #get} is first asked about one of its conductors, gets
 * flood-filled once from conductors that are already loaded, and dies again when
 * {@link #invalidate} is called from a conductor's {@code onPlace}/{@code onRemove}
 * or when a chunk it touches loads or unloads. Between those two events it is a
 * shared, immutable point on the grid.
 *
 * <p>World access is a chunk read through {@link Access}, which in production
 * is the level itself.
 */
public final class GridManager {

    /**
     * The only world knowledge the flood is allowed: is this position loaded
     * (CTM ACCESSIBILITY — never speculate about unloaded space, and never force
     * a chunk load to find out), and what is the state there.
     */
    public interface Access {
        boolean isLoaded(BlockPos pos);

        BlockState state(BlockPos pos);
    }

    /**
     * The per-level manager, created on first asking.
     */
    public static GridManager of(net.minecraft.server.level.ServerLevel level) {
        // The manager is cached per level. The Access reads the level directly on each call.
        return LEVELS.computeIfAbsent(level, l -> new GridManager(new Access() {
            @Override
            public boolean isLoaded(BlockPos pos) {
                return l.isLoaded(pos);
            }

            @Override
            public BlockState state(BlockPos pos) {
                return l.getBlockState(pos);
            }
        }));
    }

    /**
     * Drops every cached manager. Wired to {@code ServerStoppedEvent}, so no
     * manager outlives the server it indexed.
     */
    public static void clearAll() {
        LEVELS.clear();
    }

    /**
     * The manager for a level, only if one exists — for chunk events, which
     * must not conjure a cache for a level nobody ever asked a grid question
     * of.
     */
    public static @Nullable GridManager existing(net.minecraft.server.level.ServerLevel level) {
        return LEVELS.get(level);
    }

    private static final Map<net.minecraft.server.level.ServerLevel, GridManager> LEVELS
            = new WeakHashMap<>();

    private final Access access;

    // Per kind, node -> grid. Built lazily; a grid is indexed under every node
    // it contains so lookup is one hash probe.
    private final Map<GridKind, Long2ObjectOpenHashMap<Grid>> byNode = new HashMap<>();

    // Per chunk, the grids touching it — what a chunk event dooms in one go.
    private final Long2ObjectOpenHashMap<Set<Grid>> byChunk = new Long2ObjectOpenHashMap<>();

    /**
     * Grid ids start at 1 and only increase, so a rebuilt grid never reuses an id.
     */
    private long nextId = 1L;

    public GridManager(Access access) {
        this.access = access;
    }

    /**
     * The grid of {@code kind} that {@code pos} belongs to, discovering it on
     * demand. Returns {@code null} — and caches nothing — when {@code pos} is
     * in unloaded space or is not a conductor of this kind: both are expected,
     * cheap answers.
     */
    public @Nullable Grid get(GridKind kind, BlockPos pos) {
        // A cache hit costs one hash probe. A miss on a loaded conductor triggers a full flood.
        var index = byNode.computeIfAbsent(kind, k -> new Long2ObjectOpenHashMap<>());
        Grid cached = index.get(pos.asLong());
        if (cached != null) return cached;
        if (!access.isLoaded(pos) || !kind.conductor().test(access.state(pos))) {
            return null;
        }
        return build(kind, pos, index);
    }

    private Grid build(GridKind kind, BlockPos seed, Long2ObjectOpenHashMap<Grid> index) {
        var from = new BlockPos.MutableBlockPos();
        var to = new BlockPos.MutableBlockPos();
        // The two mutable positions are reused across every edge call to avoid allocation. That is
        // only sound because the walk is single-threaded and synchronous.
        var result = GridGraph.explore(seed.asLong(), (pos, walk, joined) -> {
            from.set(pos);
            BlockState here = access.state(from);
            for (Direction side : Direction.values()) {
                to.setWithOffset(from, side);
                // CTM ACCESSIBILITY: a neighbour in unloaded space is
                // unexplored territory, not "not a conductor" — record that
                // the grid may grow rather than silently severing it.
                if (!access.isLoaded(to)) {
                    walk.incomplete();
                    continue;
                }
                BlockState there = access.state(to);
                if (!kind.conductor().test(there) || !kind.joins().joins(here, there, side)) {
                    continue;
                }
                joined.accept(to.asLong());
            }
        }, kind.maxNodes());

        // A capped grid is always also marked incomplete, because nodes past the cap were never
        // seen.
        var grid = new Grid(nextId++, kind, result.nodes(),
                result.capped(), result.incomplete() || result.capped());
        for (long node : result.nodes()) {
            index.put(node, grid);
            // Each grid is registered under every chunk it touches, so any one chunk event can
            // find it.
            byChunk.computeIfAbsent(chunkKey(node), c -> new HashSet<>()).add(grid);
        }
        return grid;
    }

    /**
     * A conductor at or adjacent to {@code changed} was added or removed —
     * doom every grid that could have contained or gained it. Call from the
     * conductor's {@code onPlace}/{@code onRemove}; an affected grid rebuilds
     * itself lazily on the next {@link #get}.
     */
    public void invalidate(BlockPos changed) {
        // Grids under the position itself, and under each neighbour: a freshly
        // placed conductor is at `changed` but belongs to a grid found through
        // that conductor's own neighbours.
        var doomed = new ArrayList<Grid>();
        // Checks the position and its six neighbours in every kind's index. One change can doom
        // grids of several kinds.
        for (var index : byNode.values()) {
            collect(index, changed, doomed);
            for (Direction side : Direction.values()) {
                collect(index, changed.relative(side), doomed);
            }
        }
        doomed.forEach(this::forget);
    }

    /**
     * A chunk loaded or unloaded — any grid touching it can now reach, or can
     * no longer reach, conductors we never saw. Drop them; lazy rebuild does
     * the rest, and only for grids somebody still asks about.
     */
    public void invalidateChunk(ChunkPos chunk) {
        Set<Grid> grids = byChunk.get(chunk.pack());
        if (grids != null) {
            // Iterates over a copy, because forget removes entries from this very set.
            List.copyOf(grids).forEach(this::forget);
        }
    }

    /**
     * CTM-discovered grids <em>grow</em> when a neighbour arrives, so dooming
     * only the loaded chunk would miss every grid reaching in from its edge.
     * Doom the chunk and its four neighbours.
     */
    public void invalidateChunkAndNeighbours(ChunkPos chunk) {
        // Covers the chunk and its four edge neighbours. Diagonal chunks are not included.
        invalidateChunk(chunk);
        invalidateChunk(new ChunkPos(chunk.x() + 1, chunk.z()));
        invalidateChunk(new ChunkPos(chunk.x() - 1, chunk.z()));
        invalidateChunk(new ChunkPos(chunk.x(), chunk.z() + 1));
        invalidateChunk(new ChunkPos(chunk.x(), chunk.z() - 1));
    }

    /** Number of cached grids; deduplicated. */
    public int cachedGrids() {
        Set<Grid> all = new HashSet<>();
        byNode.values().forEach(index -> all.addAll(index.values()));
        return all.size();
    }

    private static void collect(
            Long2ObjectOpenHashMap<Grid> index, BlockPos pos, List<Grid> out) {
        Grid grid = index.get(pos.asLong());
        if (grid != null) out.add(grid);
    }

    /**
     * A node is removed from the index only if it still maps to this grid, so a newer grid built
     * over the same node stays indexed. Chunk sets that become empty are dropped.
     */
    private void forget(Grid grid) {
        var index = byNode.get(grid.kind());
        LongIterator it = grid.nodes().iterator();
        while (it.hasNext()) {
            long node = it.nextLong();
            if (index != null && index.get(node) == grid) index.remove(node);
            Set<Grid> inChunk = byChunk.get(chunkKey(node));
            if (inChunk != null) {
                inChunk.remove(grid);
                if (inChunk.isEmpty()) byChunk.remove(chunkKey(node));
            }
        }
    }

    /**
     * Converts block coordinates to chunk coordinates by flooring division by 16. For example, x =
     * -1 falls in chunk -1 and x = 16 in chunk 1.
     */
    private static long chunkKey(long pos) {
        return ChunkPos.pack(
                SectionPos.blockToSectionCoord(BlockPos.getX(pos)),
                SectionPos.blockToSectionCoord(BlockPos.getZ(pos)));
    }
}
