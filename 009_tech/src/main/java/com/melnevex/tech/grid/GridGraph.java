package com.melnevex.tech.grid;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.function.LongConsumer;

/**
 * The pure flood-fill behind grid discovery, kept free of blocks and levels and
 * identifiers so it can be exercised on any graph at all — the cluster it walks
 * is encoded in {@code long} positions, but the shape above that is an
 * abstract edge relation and nothing more.
 *
 * <p>The walk is deliberately bounded: it must never be able to flood an
 * unbounded number of nodes; {@code maxNodes} is a hard ceiling checked before
 * every enqueue, not a soft target checked after.
 */
public final class GridGraph {

    /** Edges out of {@code from}, reported through {@code joined}. */
    @FunctionalInterface
    public interface Edges {
        void forEachJoined(long from, Walk walk, LongConsumer joined);
    }

    /** Side channel from the edge function back to the walk. */
    public static final class Walk {
        private boolean incomplete;

        /** A neighbour sits in unloaded space and was not considered. */
        public void incomplete() {
            incomplete = true;
        }
    }

    /** What the walk found, and how it felt. */
    public record Result(LongSet nodes, boolean capped, boolean incomplete) {}

    /**
     * Breadth-first walk from the seed. The seed is always included, even when maxNodes is 0.
     * Otherwise the node set never grows beyond maxNodes.
     */
    public static Result explore(long seed, Edges edges, int maxNodes) {
        var seen = new LongOpenHashSet();
        var queue = new LongArrayFIFOQueue();
        var walk = new Walk();
        seen.add(seed);
        queue.enqueue(seed);
        boolean capped = false;

        while (!queue.isEmpty()) {
            long node = queue.dequeueLong();
            boolean[] atBound = {false};
            edges.forEachJoined(node, walk, next -> {
                // Already-seen nodes are skipped before the cap check, so revisiting a node never
                // marks the walk as capped.
                if (seen.contains(next)) return;
                if (seen.size() >= maxNodes) {
                    atBound[0] = true;
                    return;
                }
                seen.add(next);
                queue.enqueue(next);
            });
            if (atBound[0]) {
                // Keep draining edges of nodes already seen, but stop growing:
                // a capped grid is a grid we could not see the end of, and the
                // flag is the only warning callers get that it is one.
                capped = true;
            }
        }

        // Callers get a read-only view of the node set. The incomplete flag is whatever the edge
        // function reported during the walk.
        return new Result(LongSets.unmodifiable(seen), capped, walk.incomplete);
    }

    private GridGraph() {}
}
