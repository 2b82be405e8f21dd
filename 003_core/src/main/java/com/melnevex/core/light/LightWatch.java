package com.melnevex.core.light;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Listeners for block changes inside block-resolution regions.
 *
 * <p>Callbacks run inline, on the thread that reports the change. Registration is safe from any
 * thread; the list is only mutated under the lock and the index is replaced wholesale, so the hot
 * path is lock-free and can never observe a box that is half in.</p>
 */
public final class LightWatch {

    private static final Object LOCK = new Object();
    /**
     * Only touched while holding LOCK; the hot path reads the index built from it, never this
     * list.
     */
    private static final List<Watch> WATCHES = new ArrayList<>();
    // volatile map swap: replaced under the lock, read without it.
    private static volatile Map<Scope, Long2ObjectOpenHashMap<Watch[]>> index = Map.of();

    private LightWatch() {
    }

    /** Which side and dimension a watch belongs to. */
    public record Scope(boolean clientSide, ResourceKey<Level> dimension) {

        public static Scope of(Level level) {
            return new Scope(level.isClientSide(), level.dimension());
        }
    }

    /** A block range, inclusive on every face. */
    public record Box(
        int minX, int minY, int minZ,
        int maxX, int maxY, int maxZ
    ) {

        public Box {
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("empty light watch box");
            }
        }

        /**
         * Inclusive on both ends, so a box with min equal to max still covers one block.
         */
        public boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        /**
         * The shift floors toward negative infinity, so x = -1 lands in chunk -1, not 0; the same
         * chunk range rebuild indexes the box under.
         */
        public boolean touchesChunk(int cx, int cz) {
            return (minX >> 4) <= cx && cx <= (maxX >> 4)
                && (minZ >> 4) <= cz && cz <= (maxZ >> 4);
        }
    }

    @FunctionalInterface
    public interface Callback {
        void changed(int x, int y, int z);
    }

    /** Unregisters its watch on {@link #close}. */
    public static final class Handle implements AutoCloseable {

        private final Watch owner;

        private Handle(Watch owner) {
            this.owner = owner;
        }

        @Override
        public void close() {
            synchronized (LOCK) {
                // remove matches by record equality, so closing one handle drops just one of two
                // equal watches, and a second close finds nothing and skips the rebuild.
                if (WATCHES.remove(owner)) {
                    rebuild();
                }
            }
        }
    }

    private record Watch(Scope scope, Box box, Callback callback) {
    }

    /** Register a watch. The callback fires on every block change in its scope inside the box. */
    public static Handle watch(Scope scope, Box box, Callback callback) {
        // The handle keeps this Watch so close removes it and not some later one.
        Watch watch = new Watch(scope, box, callback);
        synchronized (LOCK) {
            WATCHES.add(watch);
            rebuild();
        }
        return new Handle(watch);
    }

    /** One volatile read. */
    public static boolean active() {
        return !index.isEmpty();
    }

    /** Block-change feed; runs on the thread that changed the block. */
    public static void blockChanged(Level level, BlockPos pos) {
        // Read the volatile field once so the whole lookup sees a single consistent index even if
        // a rebuild swaps it mid-call.
        Map<Scope, Long2ObjectOpenHashMap<Watch[]>> current = index;
        if (current.isEmpty()) {
            return;
        }
        blockChanged(current, Scope.of(level), pos.getX(), pos.getY(), pos.getZ());
    }

    /** {@link #blockChanged(Level, BlockPos)} for a caller that already has the scope and coordinates. */
    public static void blockChanged(Scope scope, int x, int y, int z) {
        Map<Scope, Long2ObjectOpenHashMap<Watch[]>> current = index;
        if (!current.isEmpty()) {
            blockChanged(current, scope, x, y, z);
        }
    }

    private static void blockChanged(
        Map<Scope, Long2ObjectOpenHashMap<Watch[]>> current, Scope scope, int x, int y, int z
    ) {
        Long2ObjectOpenHashMap<Watch[]> byChunk = current.get(scope);
        if (byChunk == null) {
            return;
        }
        // The key is the chunk of the block; a box is indexed under every chunk it touches, so the
        // containment test below still filters blocks of the chunk that lie outside it.
        Watch[] watches = byChunk.get(ChunkPos.pack(x >> 4, z >> 4));
        if (watches == null) {
            return;
        }
        for (Watch watch : watches) {
            if (watch.box().contains(x, y, z)) {
                // A callback that throws stops the remaining watches in this chunk from firing for
                // this change.
                watch.callback().changed(x, y, z);
            }
        }
    }

    /** Caller holds the lock. */
    private static void rebuild() {
        // Rebuilt from scratch on every register or close, so cost grows with total chunks covered
        // by all boxes; a box spanning 32 by 32 chunks adds 1024 entries.
        Map<Scope, Map<Long, List<Watch>>> grouped = new HashMap<>();
        for (Watch watch : WATCHES) {
            Map<Long, List<Watch>> chunks = grouped.computeIfAbsent(watch.scope(), k -> new HashMap<>());
            Box box = watch.box();
            for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
                for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                    chunks.computeIfAbsent(ChunkPos.pack(cx, cz), k -> new ArrayList<>()).add(watch);
                }
            }
        }

        Map<Scope, Long2ObjectOpenHashMap<Watch[]>> next = new HashMap<>();
        grouped.forEach((scope, chunks) -> {
            Long2ObjectOpenHashMap<Watch[]> byChunk = new Long2ObjectOpenHashMap<>(chunks.size());
            // Arrays keep registration order, and iterating them on the hot path allocates
            // nothing.
            chunks.forEach((key, watches) -> byChunk.put(key.longValue(), watches.toArray(Watch[]::new)));
            next.put(scope, byChunk);
        });
        // Published with one volatile write after everything is built, which is why readers never
        // see a box that is half in; with no watches this is an empty map and active() turns
        // false.
        index = Map.copyOf(next);
    }
}
