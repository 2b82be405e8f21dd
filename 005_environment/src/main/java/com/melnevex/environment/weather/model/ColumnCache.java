package com.melnevex.environment.weather.model;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;

/**
 * Cache of per-column weather samples, keyed by chunk.
 * <p>
 * A column is sampled on a lattice four blocks apart and each query returns its enclosing cell's
 * value, sampled on first use. The cache is bounded and cleared wholesale when it grows past its
 * limit; refilling costs one engine sample per sixteen columns. Reads from a thread other than the
 * one that created the cache return calm.
 */
public final class ColumnCache {

    private static final int MAX_CHUNKS = 8192;
    private static final int CELLS = 16;
    /**
     * Slots 48 to 50 hold the chunk centre's precipitation, thunder and wind; the lattice cells
     * fill 0 to 47 in three blocks of CELLS.
     */
    private static final int CENTRE = 48;
    /** Sixteen cells each of precipitation, thunder and wind, then the chunk centre's three. */
    private static final int SIZE = 51;

    private final WeatherState state;
    private final Long2ObjectOpenHashMap<float[]> chunks = new Long2ObjectOpenHashMap<>();
    /**
     * Captured at construction, so the owner is whichever thread built the cache; the map is
     * unsynchronised and only that thread touches it.
     */
    private final Thread owner = Thread.currentThread();

    /** Field scan: whether any cell or front could make a column wet. */
    private boolean anyWet;
    /** Field scan: whether any cell or front could thunder; gates the chunk thunder lookup. */
    private boolean anyThunder;
    /** Field scan: whether any gale exists; guards the blizzard work. */
    private boolean anyGale;

    public ColumnCache(WeatherState state) {
        this.state = state;
        // Rescan at once so the any-flags match the field before the first query.
        invalidate();
    }

    public boolean onOwner() {
        return Thread.currentThread() == owner;
    }

    /**
     * Drops every cached column and rescans the field for wet, thunder and gale.
     */
    public void invalidate() {
        chunks.clear();
        anyWet = false;
        anyThunder = false;
        anyGale = false;
        for (Cell cell : state.cells) {
            if (cell.intensity() > 0.16F) {
                anyWet = true;
            }
            if (cell.thunder * cell.maturity() >= 0.5) {
                anyThunder = true;
            }
            if (cell.wind * cell.ramp() >= 0.7F) {
                anyGale = true;
            }
        }
        for (WeatherSystem s : state.systems) {
            if (s.kind() != SystemKind.LOW) {
                continue;
            }
            double strength = s.strength(state.clock);
            if (Math.abs(s.depth()) * strength / 0.04 >= 0.7F) {
                anyGale = true;
            }
        }
        // A hold over the whole world, or no frontal weather, leaves the fronts out
        boolean everywhereHeld = false;
        for (WeatherState.Hold hold : state.holds) {
            // A non-positive radius is taken as a hold over the whole world.
            if (hold.active(state.clock) && hold.radius() <= 0) {
                everywhereHeld = true;
            }
        }
        // Fronts are skipped but the cell and gale flags set above still stand, so a held world
        // can still report wet cells.
        if (everywhereHeld || state.frontal <= 0) {
            return;
        }
        for (WeatherSystem s : state.systems) {
            if (s.kind() != SystemKind.LOW) {
                continue;
            }
            // The field's frontal factor scales every low's frontal strength, so a zero field
            // factor silences all fronts.
            double strength = s.strength(state.clock) * s.frontal() * state.frontal;
            if (strength > 0.3) {
                anyWet = true;
            }
            if (strength * s.warmth() * 0.6 >= 0.5) {
                anyThunder = true;
            }
        }
    }

    public boolean anyWet() {
        return anyWet;
    }

    public boolean anyThunder() {
        return anyThunder;
    }

    public boolean anyGale() {
        return anyGale;
    }

    public float precipitation(int x, int z) {
        if (!onOwner()) {
            return 0;
        }
        float[] values = entry(x, z);
        // filled samples the cell on first use and returns the slot, so the index stays valid
        // after the NaN is replaced.
        return values[filled(values, x, z, slot(x, z))];
    }

    public float thunder(int x, int z) {
        if (!onOwner()) {
            return 0;
        }
        float[] values = entry(x, z);
        return values[CELLS + filled(values, x, z, slot(x, z))];
    }

    public float wind(int x, int z) {
        if (!onOwner()) {
            return 0;
        }
        float[] values = entry(x, z);
        return values[CELLS * 2 + filled(values, x, z, slot(x, z))];
    }

    public boolean wet(int x, int z) {
        // Same thresholds as Sample.WET and Sample.THUNDERING; keep both in step.
        return precipitation(x, z) > Sample.WET;
    }

    public boolean thundering(int x, int z) {
        return thunder(x, z) >= Sample.THUNDERING && precipitation(x, z) > Sample.WET;
    }

    public boolean blizzard(int x, int z) {
        // Skips the lookup when the field scan found no gale, so no sample is taken in calm
        // weather.
        if (!anyGale) {
            return false;
        }
        return precipitation(x, z) >= 0.5F && wind(x, z) >= 0.7F;
    }

    /**
     * Thunder at the centre of the chunk a position lies in: one sample per chunk instead of
     * sixteen columns, cached in the spare slots.
     */
    public float chunkThunder(int x, int z) {
        if (!anyThunder || !onOwner()) {
            return 0;
        }
        float[] values = entry(x, z);
        centre(values, x, z);
        return values[CENTRE + 1];
    }

    /**
     * Whether the chunk a position lies in counts as blizzarding, judged on its centre sample with
     * looser thresholds than a single column's blizzard.
     */
    public boolean blizzardInChunk(int x, int z) {
        if (!anyGale || !onOwner()) {
            return false;
        }
        float[] values = entry(x, z);
        centre(values, x, z);
        return values[CENTRE] >= 0.4F && values[CENTRE + 2] >= 0.595F;
    }

    private static int slot(int x, int z) {
        // Column index within the chunk divided by four gives a 4x4 lattice; e.g. x=37, z=9 gives
        // (5>>2)+(9>>2<<2) = 1+8 = slot 9.
        return ((x & 15) >> 2) + ((z & 15) >> 2 << 2);
    }

    private int filled(float[] values, int x, int z, int slot) {
        // NaN marks an unsampled cell; one sample fills all three quantities for the slot.
        if (Float.isNaN(values[slot])) {
            int bx = Math.floorMod(x, state.width) & ~(CELLS - 1);
            int bz = Math.floorMod(z, state.depth) & ~(CELLS - 1);
            // Samples the middle of the 4x4 cell: slot 9 in a chunk at 32,0 samples 32+4+2, 0+8+2
            // = 38, 10.
            Sample sample = state.sample(bx + (slot & 3) * 4 + 2, bz + (slot >> 2) * 4 + 2);
            values[slot] = sample.precipitation();
            values[CELLS + slot] = sample.thunder();
            values[CELLS * 2 + slot] = sample.wind();
        }
        return slot;
    }

    private void centre(float[] values, int x, int z) {
        if (!Float.isNaN(values[CENTRE])) {
            return;
        }
        // Coordinates are wrapped first so negative and out-of-range positions map onto the same
        // chunk as their torus image.
        int bx = Math.floorMod(x, state.width) & ~(CELLS - 1);
        int bz = Math.floorMod(z, state.depth) & ~(CELLS - 1);
        Sample sample = state.sample(bx + CELLS / 2, bz + CELLS / 2);
        values[CENTRE] = sample.precipitation();
        values[CENTRE + 1] = sample.thunder();
        values[CENTRE + 2] = sample.wind();
    }

    private float[] entry(int x, int z) {
        int cx = Math.floorMod(x, state.width) >> 4;
        int cz = Math.floorMod(z, state.depth) >> 4;
        // Packs cx in the high word and cz in the low word; the mask keeps cz's sign bits out of
        // cx.
        long key = ((long) cx << 32) | (cz & 0xFFFFFFFFL);
        float[] values = chunks.get(key);
        if (values != null) {
            return values;
        }
        // Clearing everything instead of evicting keeps the map bounded at MAX_CHUNKS entries at
        // the cost of resampling.
        if (chunks.size() >= MAX_CHUNKS) {
            chunks.clear();
        }
        values = new float[SIZE];
        // NaN fill is the unsampled marker that filled and centre test for.
        Arrays.fill(values, Float.NaN);
        chunks.put(key, values);
        return values;
    }
}
