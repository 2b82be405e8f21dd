package com.melnevex.portals.portal.plane;

import com.melnevex.portals.MelneVexPortals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Block updates waiting to cross doorways, run once per tick. Jobs with the
 * same key replace each other; once the queue is full, new keys are dropped
 * and a warning is logged the first time.
 */
public final class PlaneQueue {

    /**
     * Most distinct jobs held at once.
     */
    public static final int MAX_PER_TICK = 16_384;

    private PlaneQueue() {
    }

    /**
     * Pending jobs by key; a later job with the same key replaces the earlier.
     */
    private static Map<Object, Job> pending = new LinkedHashMap<>();

    private static long dropped;
    private static long delivered;

    public static void add(Object key, Job job) {
        if (pending.size() >= MAX_PER_TICK && !pending.containsKey(key)) {
            // The warning is logged only on the first drop since the counter began, not each tick.
            if (dropped++ == 0) {
                MelneVexPortals.LOGGER.warn(
                        "Hard Hoof: more than {} changes waited to cross doorways in one tick; the rest were dropped",
                        MAX_PER_TICK
                );
            }
            return;
        }
        pending.put(key, job);
    }

    public static void run(MinecraftServer server) {
        if (pending.isEmpty()) {
            return;
        }

        // Jobs are copied and the map swapped before running, so jobs added during a run wait for
        // the next tick instead of altering this loop.
        List<Job> now = new ArrayList<>(pending.values());
        pending = new LinkedHashMap<>();
        for (Job job : now) {
            try {
                job.run(server);
                delivered++;
            } catch (RuntimeException e) {
                MelneVexPortals.LOGGER.error("Hard Hoof: a change crossing a doorway failed", e);
            }
        }
    }

    /**
     * Drops pending jobs only; the dropped and delivered counters are kept.
     */
    public static void clear() {
        pending = new LinkedHashMap<>();
    }

    public static int waiting() {
        return pending.size();
    }

    public static long dropped() {
        return dropped;
    }

    public static long delivered() {
        return delivered;
    }

    /**
     * Null when the dimension is absent or the position is not loaded, so a job never loads
     * chunks.
     */
    static @Nullable ServerLevel loaded(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos) {
        ServerLevel level = server.getLevel(dimension);
        return level != null && level.isLoaded(pos) ? level : null;
    }

    public interface Job {
        void run(MinecraftServer server);
    }

    /**
     * A neighbour-changed notification for a block on the other side of a doorway.
     */
    public record Neighbour(ResourceKey<Level> dimension, BlockPos pos, Block block) implements Job {
        @Override
        public void run(MinecraftServer server) {
            ServerLevel level = loaded(server, dimension, pos);
            if (level != null) {
                level.neighborChanged(pos, block, null);
            }
        }

        public Object key() {
            // One job per position: a later notification for the same block replaces an earlier
            // one whatever its block.
            return new Key("neighbour", dimension, pos.asLong(), null);
        }
    }

    /**
     * Updates every neighbour of {@code pos} except the one towards the plane.
     */
    public record Around(ResourceKey<Level> dimension, BlockPos pos, Block block,
            Direction towardsPlane) implements Job {
        @Override
        public void run(MinecraftServer server) {
            ServerLevel level = loaded(server, dimension, pos);
            if (level != null) {
                level.updateNeighborsAtExceptFromFacing(pos, block, towardsPlane, null);
            }
        }

        public Object key() {
            return new Key("around", dimension, pos.asLong(), null);
        }
    }

    /**
     * A shape update for a block whose neighbour lies across a doorway.
     */
    public record Shape(ResourceKey<Level> dimension, BlockPos pos, Direction from, BlockPos opening,
            BlockState neighbour) implements Job {
        @Override
        public void run(MinecraftServer server) {
            ServerLevel level = loaded(server, dimension, pos);
            if (level == null) {
                return;
            }
            BlockState state = level.getBlockState(pos);
            BlockState newState = state.updateShape(level, level, pos, from, opening, neighbour, level.getRandom());
            Block.updateOrDestroy(state, newState, level, pos, PlaneQueue.SHAPE_FLAGS,
                    PlaneQueue.SHAPE_LIMIT);
        }

        public Object key() {
            // The side is part of the key, so updates from different sides of one block are all
            // kept.
            return new Key("shape", dimension, pos.asLong(), from);
        }
    }

    /**
     * A signal change arriving at a block from across a doorway; a conductor
     * passes it on to the block beyond it if that block listens to weak changes.
     */
    public record Output(ResourceKey<Level> dimension, BlockPos pos,
            Direction direction, BlockPos opening, Block block) implements Job {
        @Override
        public void run(MinecraftServer server) {
            ServerLevel level = loaded(server, dimension, pos);
            if (level == null) {
                return;
            }
            BlockState state = level.getBlockState(pos);
            state.onNeighborChange(level, pos, opening);
            level.neighborChanged(pos, block, null);
            if (state.isRedstoneConductor(level, pos)) {
                BlockPos beyond = pos.relative(direction);
                if (level.isLoaded(beyond)) {
                    BlockState carried = level.getBlockState(beyond);
                    if (carried.getWeakChanges(level, beyond)) {
                        level.neighborChanged(beyond, block, null);
                    }
                }
            }
        }

        public Object key() {
            // Keyed by direction too, so signals arriving from different sides are kept apart.
            return new Key("output", dimension, pos.asLong(), direction);
        }
    }

    record Key(String kind, ResourceKey<Level> dimension, long pos, @Nullable Object detail) {
    }

    /**
     * Flags passed to {@code updateOrDestroy} for queued shape updates.
     */
    static final int SHAPE_FLAGS = Block.UPDATE_CLIENTS;

    /**
     * Update limit passed to {@code updateOrDestroy} for queued shape updates.
     */
    static final int SHAPE_LIMIT = 511;
}
