package com.melnevex.core.material;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Finds target blocks around a point for the dowsing goggles.
 *
 * <p>Sections are visited nearest-first, and only sections that
 * {@linkplain DowsingScan.Section#mayHold may hold} a target are unpacked.
 * Inside the outline radius every matching block is collected as an
 * <em>outline</em>; farther out, out to the scan radius, matching blocks are
 * merged into {@link #CELL}-block cells, which are reported as haze and grouped
 * into veins.
 *
 * <p>Pure logic; the caller supplies and reads the section index.
 */
public final class DowsingGogglesScan {
    /**
     * Edge length, in blocks, of the cells that far hits are merged into.
     */
    public static final int CELL = 4;

    public record Result(
        List<BlockPos> outlines,
        int moreNear,
        List<BlockPos> haze,
        int veins,
        @Nullable BlockPos nearest,
        int visited,
        int read
    ) {
        public boolean found() {
            return nearest != null;
        }

        /** Every matching block inside the outline radius, listed or not. */
        public int near() {
            return outlines.size() + moreNear;
        }
    }

    private DowsingGogglesScan() {
    }

    /**
     * @param radius        the scanned sphere's radius, in blocks
     * @param outlineRadius hits inside this radius are returned as outlines,
     *                      nearest first
     * @param maxRead       sections to unpack at most
     * @param maxOutlines   outlines to return (near blocks past it count, don't list)
     * @param maxHaze       cells to return; {@link Result#veins} still counts all
     */
    public static Result scan(
        DowsingScan.Sections world,
        int x,
        int y,
        int z,
        int radius,
        int outlineRadius,
        int minSectionY,
        int maxSectionY,
        int maxRead,
        int maxOutlines,
        int maxHaze
    ) {
        long r2 = (long) radius * radius;
        long o2 = (long) Math.min(outlineRadius, radius) * Math.min(outlineRadius, radius);
        // Arithmetic shift floors toward negative infinity, so a block at x = -1 falls in section
        // -1, not 0.
        int sx0 = (x - radius) >> 4;
        int sx1 = (x + radius) >> 4;
        int sz0 = (z - radius) >> 4;
        int sz1 = (z + radius) >> 4;
        // Vertical range is clamped to the world's section bounds; the horizontal range is not.
        int sy0 = Math.max(minSectionY, (y - radius) >> 4);
        int sy1 = Math.min(maxSectionY, (y + radius) >> 4);

        List<long[]> order = new ArrayList<>();
        for (int sx = sx0; sx <= sx1; sx++)
            for (int sy = sy0; sy <= sy1; sy++)
                for (int sz = sz0; sz <= sz1; sz++) {
                    // Sections whose nearest block is beyond the radius are skipped; they cannot
                    // hold a hit.
                    long d2 = DowsingScan.boxDistance2(x, y, z, sx, sy, sz);
                    if (d2 <= r2)
                        order.add(new long[] {d2, sx, sy, sz});
                }
        // Nearest-first order means that when maxRead stops the sweep, the sections read are the
        // closest ones that may hold a target.
        order.sort(java.util.Comparator.comparingLong(r -> r[0]));

        // Near hits keep their squared distance so the closest are listed first.
        List<long[]> near = new ArrayList<>();
        // Insertion-ordered map; each value is a one-slot array so the minimum can be updated in
        // place.
        Map<Long, long[]> cells = new LinkedHashMap<>(); // key -> {min dist2}
        long farBest = Long.MAX_VALUE;
        long farPos = 0;
        int visited = 0;
        int read = 0;

        for (long[] o : order) {
            int sx = (int) o[1], sy = (int) o[2], sz = (int) o[3];
            DowsingScan.Section s = world.at(sx, sy, sz);
            // Counted before the null and mayHold checks, so visited includes sections that were
            // never unpacked.
            visited++;
            if (s == null || !s.mayHold())
                continue;
            // Checked only for sections that would be read, so empty sections never use up the
            // budget.
            if (read >= maxRead)
                break;
            read++;

            int ox = sx << 4, oy = sy << 4, oz = sz << 4;
            for (int ly = 0; ly < 16; ly++) {
                long dy = oy + ly - y;
                for (int lz = 0; lz < 16; lz++) {
                    long dz = oz + lz - z;
                    for (int lx = 0; lx < 16; lx++) {
                        long dx = ox + lx - x;
                        long d2 = dx * dx + dy * dy + dz * dz;
                        if (d2 > r2 || !s.holds(lx, ly, lz))
                            continue;
                        int bx = ox + lx, by = oy + ly, bz = oz + lz;
                        // A hit exactly at the outline radius counts as near; the outline radius
                        // is capped at the scan radius, so o2 never exceeds r2.
                        if (d2 <= o2)
                            near.add(new long[] {d2, BlockPos.asLong(bx, by, bz)});
                        else {
                            // Past the outline shell hits are only merged into
                            // cells, keeping each cell's nearest distance
                            long cell = BlockPos.asLong(
                                Math.floorDiv(bx, CELL), Math.floorDiv(by, CELL), Math.floorDiv(bz, CELL));
                            long[] best = cells.computeIfAbsent(cell, k -> new long[] {Long.MAX_VALUE});
                            best[0] = Math.min(best[0], d2);
                            if (d2 < farBest) {
                                farBest = d2;
                                farPos = BlockPos.asLong(bx, by, bz);
                            }
                        }
                    }
                }
            }
        }

        // Ties in distance are broken by packed position so the listed order does not depend on
        // the order in which sections were read.
        near.sort(java.util.Comparator.<long[], Long>comparing(r -> r[0]).thenComparingLong(r -> r[1]));
        List<BlockPos> outlines = new ArrayList<>(Math.min(near.size(), maxOutlines));
        for (int i = 0; i < near.size() && i < maxOutlines; i++)
            outlines.add(BlockPos.of(near.get(i)[1]));

        List<Map.Entry<Long, long[]>> byDistance = new ArrayList<>(cells.entrySet());
        // Same rule for haze: nearest cell first, ties broken by key, so truncation at maxHaze is
        // deterministic.
        byDistance.sort(java.util.Comparator
            .<Map.Entry<Long, long[]>, Long>comparing(e -> e.getValue()[0])
            .thenComparingLong(Map.Entry::getKey));
        // Cells are returned as their minimum corner, in block coordinates.
        List<BlockPos> haze = new ArrayList<>(Math.min(byDistance.size(), maxHaze));
        for (int i = 0; i < byDistance.size() && i < maxHaze; i++) {
            BlockPos c = BlockPos.of(byDistance.get(i).getKey());
            // Cell (-1, 2, 0) becomes block corner (-4, 8, 0).
            haze.add(new BlockPos(c.getX() * CELL, c.getY() * CELL, c.getZ() * CELL));
        }

        // A near hit is always at least as close as any far hit, so it is preferred; otherwise the
        // closest far block is used.
        BlockPos nearest = !near.isEmpty()
            ? BlockPos.of(near.get(0)[1])
            : farBest == Long.MAX_VALUE ? null : BlockPos.of(farPos);
        return new Result(outlines, near.size() - outlines.size(), haze,
            veins(cells.keySet()), nearest, visited, read);
    }

    /**
     * Connected components of {@code cells}, where neighbours include the
     * diagonals.
     */
    static int veins(Set<Long> cells) {
        // Each cell is marked seen before it is queued, so none is enqueued twice and each group
        // is counted once.
        Set<Long> seen = new HashSet<>();
        int groups = 0;
        ArrayDeque<Long> queue = new ArrayDeque<>();
        for (long start : cells) {
            if (!seen.add(start))
                continue;
            groups++;
            queue.add(start);
            while (!queue.isEmpty()) {
                BlockPos c = BlockPos.of(queue.poll());
                // Checks all 26 neighbours; the cell itself is already in seen and is skipped.
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dz = -1; dz <= 1; dz++) {
                            long n = BlockPos.asLong(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                            if (cells.contains(n) && seen.add(n))
                                queue.add(n);
                        }
            }
        }
        return groups;
    }
}
