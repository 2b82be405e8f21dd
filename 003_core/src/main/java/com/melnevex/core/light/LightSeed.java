package com.melnevex.core.light;

import com.melnevex.core.mixin.light.ChunkSkyLightSourcesAccess;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

import org.jspecify.annotations.Nullable;

/**
 * Per-chunk sky-light seed: initial sky-source heights per column and
 * per-section flags, consumed once by {@link #fill} to populate vanilla's
 * {@code ChunkSkyLightSources}.
 *
 * <p>Array layout matches vanilla: {@code index = z * 16 + x}.
 */
public interface LightSeed {

    /**
     * Section flags are bit masks and may be combined.
     */
    int AIR = 1;
    int UNIFORM = 2;
    int DARK = 4;
    /** Keeps the level-bottom default. */
    int BELOW_WORLD = Integer.MIN_VALUE;

    /**
     * Initial sky-source height for the local column {@code (x, z)}, or
     * {@link #BELOW_WORLD} to keep the level-bottom default.
     */
    int skySourceY(int x, int z);

    /** Per-section flags ({@link #AIR}, {@link #UNIFORM}, {@link #DARK}). */
    int sectionFlags(int sectionIndex);

    // --- storage ----------------------------------------------------------------

    /** Attaches {@code seed} to {@code chunk} until {@link #fill} consumes it. */
    static void attach(ChunkAccess chunk, LightSeed seed) { Seeds.attach(chunk, seed); }

    /** This chunk's seed registered via {@link #attach}, or {@code null}. */
    static @Nullable LightSeed of(ChunkAccess chunk) { return Seeds.of(chunk); }

    /** Forgets {@code chunk}'s seed. */
    static void detach(ChunkAccess chunk) { Seeds.detach(chunk); }

    /** Marks the local column {@code (x, z)} of {@code chunk} as changed while a
     *  seed is pending; {@link #fill} then scans that column instead. */
    static void touched(ChunkAccess chunk, int x, int y, int z) {
        Seeds.touched(chunk, x, y, z);
    }

    /** Whether the column {@code (localX, localZ)} of {@code chunk} was marked
     *  via {@link #touched}; {@code true} when no seed is pending. */
    static boolean columnTouched(ChunkAccess chunk, int localX, int localZ) {
        return Seeds.columnTouched(chunk, localX, localZ);
    }

    /** Whether any seed is pending. */
    static boolean anyAttached() { return !Seeds.none(); }

    /** Consumes {@code chunk}'s pending seed by filling the {@code target}
     *  sky-source array and returning {@code true}; {@code false} (array untouched)
     *  when no seed was attached. */
    static boolean fill(ChunkAccess chunk, ChunkSkyLightSources target) {
        return Seeds.fill(chunk, target);
    }

    /** Attach / retrieve / evict storage. */
    final class Seeds {
        private static final Map<ChunkAccess, Entry> SEEDS =
                Collections.synchronizedMap(new WeakHashMap<>());

        /** A pending seed plus the columns touched since attach (one bit per
         *  column, {@code z << 4 | x}), guarded by the entry's monitor. */
        private record Entry(LightSeed seed, long[] touchedColumns) {}

        private Seeds() {}

        static void attach(ChunkAccess chunk, LightSeed seed) {
            // Re-attaching replaces any pending seed and starts with no touched columns; four
            // longs hold the 256 column bits.
            SEEDS.put(chunk, new Entry(seed, new long[4]));
        }

        static @Nullable LightSeed of(ChunkAccess chunk) {
            Entry entry = SEEDS.get(chunk);
            return entry == null ? null : entry.seed;
        }

        static void detach(ChunkAccess chunk) { SEEDS.remove(chunk); }

        static void touched(ChunkAccess chunk, int x, int y, int z) {
            Entry entry = SEEDS.get(chunk);
            if (entry == null) return;
            // Coordinates are masked to 0..15, so world coordinates work too; x 3, z 2 gives
            // column 35, bit 35 of word 0.
            int column = ((z & 0xF) << 4) | (x & 0xF);
            // Bits of one entry are set and read under that entry's monitor, on top of the
            // synchronized map.
            synchronized (entry) {
                entry.touchedColumns[column >> 6] |= 1L << column;
            }
        }

        static boolean columnTouched(ChunkAccess chunk, int localX, int localZ) {
            Entry entry = SEEDS.get(chunk);
            // With no seed pending, every column counts as touched.
            if (entry == null) return true;
            // Unlike touched, the local coordinates are not masked and must already be in 0..15.
            int column = (localZ << 4) | localX;
            synchronized (entry) {
                return (entry.touchedColumns[column >> 6] & (1L << column)) != 0;
            }
        }

        static boolean none() { return SEEDS.isEmpty(); }

        static boolean fill(ChunkAccess chunk, ChunkSkyLightSources target) {
            // Removing first makes fill one-shot: a second call, or a later touch, finds no entry.
            Entry entry = SEEDS.remove(chunk);
            if (entry == null) return false;
            var access = (ChunkSkyLightSourcesAccess) target;
            int minY = access.melnevex$minY();
            int top = chunk.getHighestFilledSectionIndex();
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int column = (z << 4) | x;
                    int y;
                    // A chunk with no filled section takes the level bottom for every column.
                    if (top == -1) {
                        y = minY;
                    } else if ((entry.touchedColumns[column >> 6] & (1L << column)) != 0) {
                        // The column changed since the seed was attached:
                        // scan it instead of trusting the seed.
                        y = access.melnevex$findLowestSourceY(chunk, top, x, z);
                    } else {
                        y = entry.seed.skySourceY(x, z);
                    }
                    // Values below minY, including BELOW_WORLD, are clamped to minY, so the seed
                    // can never place a source under the level.
                    access.melnevex$set(x + z * 16, Math.max(y, minY));
                }
            }
            return true;
        }
    }
}
