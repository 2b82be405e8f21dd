package com.melnevex.portals.dim.planet;

/**
 * Rivers, computed rather than stamped.
 *
 * <p>Water enters as {@link Rain precipitation} over a coarse grid and drains
 * towards the sea along the outlets found by a priority flood. Accumulated
 * water is read as discharge, and every cell carrying enough of it draws its
 * channel as distance to the outflow <em>segment</em> — not to a point — so a
 * channel is a continuous line that only bends where the grid does. Rivers
 * therefore start where rain collects, join downstream, and reach the sea.</p>
 *
 * <p>The coarse grid wraps with the tile, so rivers run across the seam.</p>
 */
final class Drainage {

    /** Rain times area, in blocks, that makes one unit of flow; a cell carrying at least one unit is a river. */
    private static final double RIVER_AREA = 22_000.0;

    /** How far a channel meanders from its path, in blocks. */
    private static final double MEANDER = 7.0;

    /** Widest a river valley is cut into the land, in blocks. */
    private static final double VALLEY = 40.0;

    private final int wx;
    private final int wz;
    private final int nx;
    private final int nz;
    private final int reach;

    /** Cell dimensions in blocks. */
    private final double cellX;

    private final double cellZ;

    private final int sea;

    /** Outlet of each cell, as an index on the same grid; {@code -1} where the water leaves the grid. */
    private final int[] down;

    /** Water passing through each cell; a river from 1 upward. */
    private final float[] flow;

    /** Each cell's jittered channel point, not the cell centre. */
    private final float[] pointX;

    private final float[] pointZ;

    /** Cells with at least one river cell close enough to cut them. */
    private final boolean[] near;

    private final PeriodicField meanderX;
    private final PeriodicField meanderZ;

    Drainage(int wx, int wz, int sea, long seed, Ground ground, Rain rain) {
        this.wx = wx;
        this.wz = wz;
        this.sea = sea;
        // About 16-block cells, between 4 and 256 per axis.
        this.nx = Math.clamp(wx / 16, 4, 256);
        this.nz = Math.clamp(wz / 16, 4, 256);
        this.cellX = wx / (double) nx;
        this.cellZ = wz / (double) nz;

        int n = nx * nz;
        float[] height = new float[n];
        float[] water = new float[n];
        this.pointX = new float[n];
        this.pointZ = new float[n];

        // Each cell's channel runs through a jittered point rather than its centre.
        PeriodicNoise jitter = new PeriodicNoise(seed ^ 0x72697665727321L);

        for (int j = 0; j < nz; j++) {
            for (int i = 0; i < nx; i++) {
                int c = j * nx + i;
                double cx = (i + 0.5) * cellX;
                double cz = (j + 0.5) * cellZ;
                height[c] = (float) ground.height(cx, cz);
                // Rain over the cell's area, in units of river flow.
                water[c] = (float) (rain.rain(cx, cz) * cellX * cellZ / RIVER_AREA);

                long h = jitter.hash(i, j, 0);
                // The low 16 hash bits give a fraction in 0..1; shifted to -0.5..0.5 and scaled by
                // 0.7, the point stays within 35% of a cell from the centre.
                pointX[c] = (float) (cx + (((h & 0xFFFF) / 65535.0) - 0.5) * 0.7 * cellX);
                pointZ[c] = (float) (cz + ((((h >>> 16) & 0xFFFF) / 65535.0) - 0.5) * 0.7 * cellZ);
            }
        }

        this.down = new int[n];
        this.flow = new float[n];

        // Flat terrain in a large plain is allowed to drain, even if a lake has
        // to fill first.
        int[] order = flood(height);
        // Cells are walked from the last popped back to the first, so each cell has received
        // everything upstream of it before its total is handed to its outlet.
        for (int k = n - 1; k >= 0; k--) { // upstream first: each cell is added before it is passed on
            int c = order[k];
            flow[c] += water[c];
            if (down[c] >= 0) {
                // An outlet is always popped before the cells it feeds, so this adds into a cell
                // that has not been passed on yet.
                flow[down[c]] += flow[c];
            }
        }

        // Cells under the sea never count as rivers.
        for (int c = 0; c < n; c++) {
            if (height[c] < sea) {
                // Capping just below one keeps sea cells out of every "flow >= 1" test while the
                // water they received stays counted.
                flow[c] = Math.min(flow[c], 0.99f);
            }
        }

        // Only the cells a river can reach need to carve: widest channel and
        // valley, plus the jitter of the channel points.
        this.reach = 1 + (int) Math.ceil((14.0 + VALLEY + 0.35 * Math.max(cellX, cellZ) + 1.0) / Math.min(cellX, cellZ));
        this.near = new boolean[n];
        for (int j = 0; j < nz; j++) {
            for (int i = 0; i < nx; i++) {
                if (flow[j * nx + i] < 1) {
                    continue;
                }
                for (int dj = -reach; dj <= reach; dj++) {
                    for (int di = -reach; di <= reach; di++) {
                        // cell() wraps, so rivers near the seam also mark cells on the far side of
                        // the tile.
                        near[cell(i + di, j + dj)] = true;
                    }
                }
            }
        }

        this.meanderX = new PeriodicField(seed ^ 0x6d65616e646572L, wx, wz, 96.0, 2, 0.5);
        this.meanderZ = new PeriodicField(seed ^ 0x6d65616e64657aL, wx, wz, 96.0, 2, 0.5);
    }

    private int cell(int i, int j) {
        // floorMod wraps negative and overflowing indices onto the tile, so neighbours across the
        // seam are found.
        return Math.floorMod(j, nz) * nx + Math.floorMod(i, nx);
    }

    /**
     * Routes water into every basin by flooding outward from the sea, always
     * expanding into the lowest candidate first (a priority flood). A cell's
     * outlet is the cell it was reached from, so pits fill up as lakes and
     * still drain instead of trapping their water.
     *
     * @return cells ordered from the sea outward, which is downstream-first
     */
    private int[] flood(float[] height) {
        int n = height.length;
        boolean[] seen = new boolean[n];
        int[] order = new int[n];
        Heap heap = new Heap(n);

        for (int c = 0; c < n; c++) {
            if (height[c] < sea) {
                heap.push(height[c], c);
                seen[c] = true;
                down[c] = -1; // the sea swallows its own water
            }
        }
        // Without a starting cell the heap would be empty and no cell would get an order or an
        // outlet.
        if (heap.size == 0) {
            // A planet with no sea at all still needs somewhere to go.
            int lowest = 0;
            for (int c = 1; c < n; c++) {
                if (height[c] < height[lowest]) {
                    lowest = c;
                }
            }
            heap.push(height[lowest], lowest);
            seen[lowest] = true;
            down[lowest] = -1;
        }

        int k = 0;
        while (heap.size > 0) {
            float level = heap.topKey();
            int c = heap.pop();
            // Every cell is pushed exactly once (guarded by seen), so order ends up fully filled
            // with n entries.
            order[k++] = c;
            int i = c % nx;
            int j = c / nx;
            for (int dj = -1; dj <= 1; dj++) {
                for (int di = -1; di <= 1; di++) {
                    if (di == 0 && dj == 0) {
                        continue;
                    }
                    int m = cell(i + di, j + dj);
                    if (seen[m]) {
                        continue;
                    }
                    seen[m] = true;
                    down[m] = c;
                    // Water runs at its surface: a bed that rises again above
                    // the spill level holds a lake full to its lip, and one
                    // below it drains freely.
                    heap.push(Math.max(height[m], level + 0.01f), m);
                }
            }
        }
        return order;
    }

    /** The column's height after any nearby river valley has cut it. */
    double carve(double x, double z, double h) {
        // Underwater columns return at once, before any meander or neighbour lookup.
        if (h < sea) {
            return h; // rivers do not dig under water
        }
        // Displace the sample point so channels meander.
        double qx = x + MEANDER * meanderX.at(x, z);
        double qz = z + MEANDER * meanderZ.at(x, z);
        int i = (int) Math.floor(qx / cellX);
        int j = (int) Math.floor(qz / cellZ);
        // near is indexed with the same displaced point, so it is only valid because the reach
        // already covers the jitter.
        if (!near[cell(i, j)]) {
            return h;
        }

        double out = h;
        for (int dj = -reach; dj <= reach; dj++) {
            for (int di = -reach; di <= reach; di++) {
                int c = cell(i + di, j + dj);
                float f = flow[c];
                if (f < 1) {
                    continue;
                }
                int to = down[c];
                // Distance from the column to the segment between this cell's
                // point and its outlet's point, wrapped across the tile.
                double ax = pointX[c];
                double az = pointZ[c];
                // Wrapping the offset gives the shortest vector across the seam, so a segment that
                // crosses the tile edge measures correctly.
                double px = ContinentModel.wrap(qx - ax, wx);
                double pz = ContinentModel.wrap(qz - az, wz);
                double gap;
                if (to < 0) {
                    // No outlet: distance to the cell's own point.
                    gap = Math.sqrt(px * px + pz * pz);
                } else {
                    double bx = ContinentModel.wrap(pointX[to] - ax, wx);
                    double bz = ContinentModel.wrap(pointZ[to] - az, wz);
                    double len = bx * bx + bz * bz;
                    // A zero-length segment happens when two channel points coincide; t is then 0
                    // to avoid dividing by zero.
                    double t = len == 0.0 ? 0.0 : Math.clamp((px * bx + pz * bz) / len, 0.0, 1.0);
                    double ex = px - t * bx;
                    double ez = pz - t * bz;
                    gap = Math.sqrt(ex * ex + ez * ez);
                }
                // Taking the minimum over every river cell lets overlapping valleys merge into the
                // deepest one instead of stacking.
                out = Math.min(out, valley(h, gap - halfWidth(f), f));
            }
        }
        return out;
    }

    /** Height at {@code edge} blocks beyond a channel's edge: the bed inside, a smooth rise to {@code h} across the valley. */
    private double valley(double h, double edge, float flow) {
        // Never above where the land already was: a river cuts its valley, it
        // does not pile it up. The bed lies at most the cut below the land and
        // no deeper than a little under sea level.
        double cut = 8 + 12 * Math.sqrt(flow);
        // Worked example: flow 4 cuts 8 + 24 = 32 blocks, and the half-width is 1.5 + 4.4 = 5.9,
        // so the bed's floor is sea - 2 - min(4, 2.97).
        double bed = Math.max(sea - 2 - Math.min(4.0, 1 + halfWidth(flow) / 3.0), h - cut);
        // The valley walls rise from a bank just above the water, not from the bed.
        double bank = Math.max(sea + 1, bed + 3.0);
        if (edge <= 0) {
            return Math.min(h, bed);
        }
        // Higher land above the bank gets a wider valley, capped at VALLEY blocks; at least 4
        // blocks keeps the smoothstep from dividing by zero.
        double width = Math.min(VALLEY, 4.0 + Math.max(0.0, h - bank) * 1.1);
        if (edge >= width) {
            return h;
        }
        double t = edge / width;
        // Smoothstep: the slope is zero at both the bank and the valley rim, so no crease forms at
        // either end.
        t = t * t * (3 - 2 * t);
        return Math.min(h, bank + (h - bank) * t);
    }

    // Channel half-width in blocks, growing with flow and capped at 14.
    private static double halfWidth(float flow) {
        return Math.min(14.0, 1.5 + 2.2 * Math.sqrt(flow));
    }

    /** Precipitation at a block position. */
    interface Rain {
        double rain(double x, double z);
    }

    /** Ground height before rivers are cut. */
    interface Ground {
        double height(double x, double z);
    }

    /** Fixed-capacity min-heap on a primitive key, so the flood allocates nothing per cell. */
    private static final class Heap {
        private final float[] keys;
        private final int[] values;
        int size;

        Heap(int capacity) {
            this.keys = new float[capacity];
            this.values = new int[capacity];
        }

        void push(float key, int value) {
            int at = size++;
            // The parent compare is <=, so equal keys stop the sift early and do not move upward.
            while (at > 0) {
                int parent = (at - 1) >>> 1;
                if (keys[parent] <= key) {
                    break;
                }
                keys[at] = keys[parent];
                values[at] = values[parent];
                at = parent;
            }
            keys[at] = key;
            values[at] = value;
        }

        float topKey() {
            return keys[0];
        }

        int pop() {
            int top = values[0];
            // The last entry is moved to the root and sifted down; on an empty heap pop returns a
            // stale value, so callers check size first.
            size--;
            if (size > 0) {
                float key = keys[size];
                int value = values[size];
                int at = 0;
                while (true) {
                    int child = at * 2 + 1;
                    if (child >= size) {
                        break;
                    }
                    // Sift down towards the smaller child so the heap order holds on both sides.
                    if (child + 1 < size && keys[child + 1] < keys[child]) {
                        child++;
                    }
                    if (keys[child] >= key) {
                        break;
                    }
                    keys[at] = keys[child];
                    values[at] = values[child];
                    at = child;
                }
                keys[at] = key;
                values[at] = value;
            }
            return top;
        }
    }

}
