package com.melnevex.adventure.creature;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A paced search for the nearest block of a kind, for goals that ask every few ticks. A search
 * that finds nothing waits longer before the next one (up to the pace's longest wait); a found
 * block is remembered for a while and handed back while it still qualifies; moving far from where
 * it last looked makes it look again at once.
 */
public final class BlockSearch {

    /**
     * How often a search may run.
     *
     * @param shortest ticks to wait after the first miss
     * @param longest  most ticks ever waited between searches
     * @param remember ticks a found block is handed back without searching again
     * @param moved    blocks moved from the last search spot that allow a new search at once
     */
    public record Pace(int shortest, int longest, int remember, int moved) {
        public Pace {
            // shortest must be at least 1, because the doubling of wait after a miss would leave 0
            // at 0.
            if (shortest < 1 || longest < shortest || remember < 0 || moved < 0) {
                throw new IllegalArgumentException("bad search pace");
            }
        }
    }

    private final int horizontal;
    private final int vertical;
    private final Predicate<BlockState> kind;
    private final BiPredicate<Level, BlockPos> room;
    private final Pace pace;

    private int scans;
    /** Ticks to wait after the next miss; doubles with each miss in a row. */
    private int wait;
    /** Game time before which no new search runs from near {@link #from}. */
    private long next = Long.MIN_VALUE;
    private @Nullable BlockPos from;
    private @Nullable BlockPos found;
    private long foundAt;

    /**
     * @param horizontal half the box's width, in blocks
     * @param vertical   half the box's height, in blocks
     * @param kind       which block states are wanted
     * @param room       what must hold at a wanted block's position (e.g. air above it)
     * @param pace       how often it may search
     */
    public BlockSearch(int horizontal, int vertical, Predicate<BlockState> kind,
            BiPredicate<Level, BlockPos> room, Pace pace) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.kind = kind;
        this.room = room;
        this.pace = pace;
        this.wait = pace.shortest();
    }

    /**
     * The nearest wanted block around {@code at}, or {@code null} when there is none or it is
     * not yet time to look again.
     */
    public @Nullable BlockPos find(Level level, BlockPos at, RandomSource random) {
        long now = level.getGameTime();
        // The extra 0.5 makes a move of exactly moved blocks still count as near. Before the first
        // search, from is null and nothing is near.
        boolean near = from != null && from.closerThan(at, pace.moved() + 0.5);
        // A remembered block is handed back while it is fresh, near and still what is wanted.
        if (found != null && near && now - foundAt <= pace.remember()
                && kind.test(level.getBlockState(found)) && room.test(level, found)) {
            return found;
        }
        // Moving far skips the wait and searches at once.
        if (near && now < next) {
            return null;
        }
        scans++;
        from = at.immutable();
        found = CreatureWorld.nearest(level, at, horizontal, vertical, kind, room);
        if (found != null) {
            foundAt = now;
            wait = pace.shortest();
            // After a hit the wait restarts at shortest. Until remember runs out, the remembered
            // block is handed back without searching.
            next = now + pace.shortest();
        } else {
            // A little jitter keeps a crowd of searchers from all looking on the same tick.
            next = now + wait + random.nextInt(Math.max(1, wait / 4));
            // With shortest 20 and longest 200, misses wait 20, 40, 80, 160, then 200 from then
            // on.
            wait = Math.min(pace.longest(), wait * 2);
        }
        return found;
    }

    /** Forget the remembered block, so the next call searches afresh. */
    public void forget() {
        found = null;
        // Also lifts any wait, so the next call searches even when near.
        next = Long.MIN_VALUE;
    }

    /** How many searches have run. */
    public int scans() {
        return scans;
    }
}
