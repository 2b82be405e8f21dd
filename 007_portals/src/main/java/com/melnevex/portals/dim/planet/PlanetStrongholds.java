package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/**
 * Stronghold places on a planet. Vanilla rings around the origin make no sense on a world that
 * wraps, so the strongholds are spread evenly over the tile instead (a jittered grid), each moved
 * to the nearest dry land so none lies under the sea.
 */
public final class PlanetStrongholds {

    private PlanetStrongholds() {
    }

    public static List<ChunkPos> place(PlanetModel model, long seed, int count) {
        if (count <= 0) {
            return List.of();
        }
        PlanetSettings settings = model.settings();
        int bx = settings.blocksX();
        int bz = settings.blocksZ();
        // Grid cells in proportion to the tile's sides, enough for every stronghold.
        int across = Math.max(1, (int) Math.ceil(Math.sqrt(count * (double) bx / bz)));
        int down = Math.max(1, (int) Math.ceil(count / (double) across));
        PeriodicNoise jitter = new PeriodicNoise(seed ^ 0x7374726fL);
        List<ChunkPos> out = new ArrayList<>(count);
        for (int k = 0; k < count; k++) {
            int i = k % across;
            int j = k / across;
            // The hash depends only on the cell and the seed, so the same seed and count give the
            // same places.
            long h = jitter.hash(i, j, 3);
            // Each stronghold stays in the middle half of its cell, so strongholds in neighbouring
            // cells are at least half a cell apart.
            double fx = 0.25 + 0.5 * ((h & 0xFFFF) / 65535.0);
            double fz = 0.25 + 0.5 * (((h >>> 16) & 0xFFFF) / 65535.0);
            // Example: bx 1024, across 2, i 1, fx 0.5 gives x = 1.5 * 1024 / 2 = 768.
            int x = (int) ((i + fx) * bx / across);
            int z = (int) ((j + fz) * bz / down);
            int[] land = nearestLand(model, x, z, Math.max(bx / across, bz / down) / 2);
            out.add(new ChunkPos(Math.floorDiv(land[0], 16), Math.floorDiv(land[1], 16)));
        }
        return out;
    }

    /** The nearest dry column within {@code reach} blocks, searched in rings 16 blocks apart; else the start. */
    private static int[] nearestLand(PlanetModel model, int x, int z, int reach) {
        // The search steps 16 blocks at a time over square rings (Chebyshev distance), starting
        // with r = 0, the start itself. "Nearest" is therefore by ring, not true distance. Probes
        // may lie outside the tile; a hit is wrapped back into it.
        for (int r = 0; r <= reach; r += 16) {
            for (int dz = -r; dz <= r; dz += 16) {
                for (int dx = -r; dx <= r; dx += 16) {
                    // Interior points were already checked on smaller rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    if (!model.column(x + dx, z + dz).water()) {
                        return new int[] {Math.floorMod(x + dx, model.settings().blocksX()),
                                Math.floorMod(z + dz, model.settings().blocksZ())};
                    }
                }
            }
        }
        return new int[] {x, z};
    }
}
