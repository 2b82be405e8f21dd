package com.melnevex.core.material;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Finds the nearest {@linkplain DowsingTarget target} block around a point.
 *
 * <p>Pure logic: the caller supplies the section index. Sections are visited
 * nearest-first, only sections that {@linkplain Section#mayHold may hold} a
 * target are unpacked, at most {@code maxSectionsRead} of them, and the sweep
 * stops once no remaining section can hold a closer hit.
 */
public final class DowsingScan {
    private DowsingScan() {
    }

    /** One 16³ section of the world being searched. */
    public interface Section {
        /**
         * A quick check that must never be false for a section holding a target, otherwise hits
         * are skipped.
         */
        boolean mayHold();

        /** Whether the block at these section-local coordinates is a target. */
        boolean holds(int x, int y, int z);
    }

    @FunctionalInterface
    public interface Sections {
        /**
         * Null means the section is not available; the scan skips it.
         */
        @Nullable Section at(int sx, int sy, int sz);
    }

    public record Result(@Nullable BlockPos nearest, int visited, int read) {
    }

    public static Result nearest(
        Sections world,
        int x,
        int y,
        int z,
        int maxDistance,
        int minSectionY,
        int maxSectionY,
        int maxSectionsRead
    ) {
        long maxD2 = (long) maxDistance * maxDistance;
        // Arithmetic shift floors, so negative coordinates land in the right section.
        int sx0 = (x - maxDistance) >> 4;
        int sx1 = (x + maxDistance) >> 4;
        int sz0 = (z - maxDistance) >> 4;
        int sz1 = (z + maxDistance) >> 4;
        int sy0 = Math.max(minSectionY, (y - maxDistance) >> 4);
        int sy1 = Math.min(maxSectionY, (y + maxDistance) >> 4);

        // Sweep sections nearest-first so the search can stop once no later
        // section can beat the best hit.
        List<long[]> order = new ArrayList<>();
        for (int sx = sx0; sx <= sx1; sx++)
            for (int sy = sy0; sy <= sy1; sy++)
                for (int sz = sz0; sz <= sz1; sz++) {
                    long d2 = boxDistance2(x, y, z, sx, sy, sz);
                    if (d2 <= maxD2)
                        order.add(new long[] {d2, sx, sy, sz});
                }
        // Nearest-first order is needed for the early exit below to be correct.
        order.sort((a, b) -> Long.compare(a[0], b[0]));

        long best = Long.MAX_VALUE;
        int bx = 0, by = 0, bz = 0;
        int visited = 0;
        int read = 0;

        for (long[] o : order) {
            // Nothing left in this or any later section can beat the hit already
            // in hand — the section's distance lower-bounds every block it holds.
            if (o[0] >= best)
                break;

            int sx = (int) o[1], sy = (int) o[2], sz = (int) o[3];
            Section s = world.at(sx, sy, sz);
            visited++;
            if (s == null || !s.mayHold())
                continue;
            // The budget counts only sections that are unpacked; empty or null sections cost
            // nothing.
            if (read >= maxSectionsRead)
                break;
            read++;

            int ox = sx << 4, oy = sy << 4, oz = sz << 4;
            for (int ly = 0; ly < 16; ly++) {
                long dy = oy + ly - y;
                for (int lz = 0; lz < 16; lz++) {
                    long dz = oz + lz - z;
                    for (int lx = 0; lx < 16; lx++) {
                        // The cheaper holds() check comes first; distance is only computed for
                        // target blocks.
                        if (!s.holds(lx, ly, lz))
                            continue;
                        long dx = ox + lx - x;
                        long d2 = dx * dx + dy * dy + dz * dz;
                        // Strict < keeps the first hit found at a given distance; the maxD2 check
                        // drops corners of sections that stick out past the sphere.
                        if (d2 < best && d2 <= maxD2) {
                            best = d2;
                            bx = ox + lx;
                            by = oy + ly;
                            bz = oz + lz;
                        }
                    }
                }
            }
        }

        // Long.MAX_VALUE is never a real squared distance here, so it marks "no hit".
        return new Result(best == Long.MAX_VALUE ? null : new BlockPos(bx, by, bz), visited, read);
    }

    /** Squared distance from the point to the section's nearest block. */
    static long boxDistance2(int x, int y, int z, int sx, int sy, int sz) {
        long dx = axis(x, sx << 4);
        long dy = axis(y, sy << 4);
        long dz = axis(z, sz << 4);
        return dx * dx + dy * dy + dz * dz;
    }

    private static long axis(int v, int min) {
        // Distance along one axis from v to the span min..min+15; for example v = 20, min = 0
        // gives 5.
        return v < min ? min - v : v > min + 15 ? v - (min + 15) : 0;
    }
}
