package com.melnevex.magic.school.space;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * The Anchor Stones standing in one level. Two stones far enough apart hold a fold of space
 * between them, and each of them makes Anchor Chips while it does.
 */
public final class Anchors {

    /**
     * Weak keys: a level's stone list goes once the level itself is unreachable.
     */
    private static final Map<ServerLevel, Anchors> LEVELS = new WeakHashMap<>();

    /**
     * Insertion order is kept. Since partner takes only strictly nearer stones, a tie goes to the
     * stone listed first.
     */
    private final Set<BlockPos> stones = new LinkedHashSet<>();

    public static synchronized Anchors get(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, l -> new Anchors());
    }

    public synchronized void add(BlockPos pos) {
        // A copy that cannot change is kept, so a caller's mutable position changing later cannot
        // move the entry.
        stones.add(pos.immutable());
    }

    public synchronized void remove(BlockPos pos) {
        stones.remove(pos);
    }

    public synchronized List<BlockPos> all() {
        // A snapshot, so callers can iterate without holding the lock.
        return List.copyOf(stones);
    }

    /**
     * The nearest other stone at least {@code min} and at most {@code max} blocks away, or null
     * when none is.
     */
    public synchronized @Nullable BlockPos partner(ServerLevel level, BlockPos pos, double min, double max) {
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (BlockPos other : stones) {
            if (other.equals(pos)) continue;
            double sq = other.distSqr(pos);
            // Squared distances are compared with squared bounds. For example, min 16 and max 1024
            // give 256 and 1048576.
            if (sq < min * min || sq > max * max) continue;
            if (sq < bestSq) {
                best = other;
                bestSq = sq;
            }
        }
        return best;
    }
}
