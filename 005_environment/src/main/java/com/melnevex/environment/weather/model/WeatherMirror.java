package com.melnevex.environment.weather.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Client-side replica of the weather state. It applies synced cell frames,
 * blending position corrections in over a few ticks, fades new cells in and
 * missing ones out, and steps everything locally between frames.
 */
public final class WeatherMirror {
    private final WeatherState state;
    private final Map<Integer, Cell> byId = new HashMap<>();
    /** Ticks since the last rebuild of the reading index. */
    private int sinceIndex;

    public WeatherMirror(Winds winds) {
        this.state = new WeatherState(winds);
    }

    public WeatherState state() {
        return state;
    }

    /** Sets the clock, drift and tuning of the replica. */
    public void setClock(long clock, double drift, float speed, float frontal, boolean frozen) {
        state.clock = clock;
        state.drift = drift;
        state.speed = speed;
        state.frontal = frontal;
        state.frozen = frozen;
    }

    /** Replaces the large forms. */
    public void setSystems(List<WeatherSystem> systems) {
        state.setSystems(systems);
    }

    /**
     * Applies a synced frame: authoritative fields for the cells named,
     * fade-ins for ids not in the replica and fade-outs for replicated ids
     * missing from the frame. Position corrections are absorbed over the
     * blend window.
     */
    public void apply(List<CellData> cells, List<WeatherState.Hold> holds) {
        // A cell listed twice in one frame is applied twice; the second pass blends from the
        // already-restored displayed position.
        Set<Integer> seen = new HashSet<>();
        for (CellData data : cells) {
            seen.add(data.id());
            Cell cell = byId.get(data.id());
            if (cell == null) {
                cell = data.toCell();
                cell.fade = 0f;
                // New cells start invisible and reach full fade after FADE_TICKS ticks, 40 at
                // 0.025 per tick.
                cell.fadeRate = 1f / FADE_TICKS;
                byId.put(cell.id, cell);
                state.cells.add(cell);
            } else {
                double oldX = cell.x;
                double oldZ = cell.z;
                // Accept the authoritative state, keep the displayed position
                // and draw the error back in over the blend window
                data.apply(cell);
                // Periodic.delta takes the short way across the seam, so a jump from 1 to width-1
                // blends as -2 rather than width-2.
                cell.blendX = Periodic.delta(data.x() - oldX, state.width);
                cell.blendZ = Periodic.delta(data.z() - oldZ, state.depth);
                cell.x = oldX;
                cell.z = oldZ;
                cell.blendTicks = BLEND_TICKS;
                // A cell fading out, or still fading in, that reappears in a frame turns back
                // toward full visibility from its current fade.
                if (cell.fadeRate < 0 || cell.fade < 1f) {
                    cell.fadeRate = 1f / FADE_TICKS;
                }
            }
        }
        // Cells missing from the frame fade out rather than popping
        for (Cell cell : state.cells) {
            if (!seen.contains(cell.id)) {
                cell.fadeRate = -1f / FADE_TICKS;
            }
        }
        state.holds.clear();
        state.holds.addAll(holds);
        // Rebuilding the index here means sample() never reads buckets filled before this frame's
        // cells were added.
        state.reindex(32.0);
        sinceIndex = 0;
    }

    /** Ticks a cell takes to fade fully in or out. */
    public static final int FADE_TICKS = 40;
    /** How long a correction takes to be absorbed. */
    public static final int BLEND_TICKS = 20;
    private static final int REINDEX_TICKS = 10;

    /** One tick of local integration. */
    public void tick() {
        // While frozen, clock, drift, motion and age stop, but blends and fades still run, so
        // corrections and removals finish.
        boolean moving = !state.frozen;
        if (moving) {
            state.clock++;
            state.drift += state.speed;
        }
        var it = state.cells.iterator();
        while (it.hasNext()) {
            Cell cell = it.next();
            if (moving) {
                cell.x += cell.vx * state.speed;
                cell.z += cell.vz * state.speed;
                cell.age++;
            }
            // Absorb the pending seam correction evenly, one tick at a time
            if (cell.blendTicks > 0) {
                // Dividing the remainder by the ticks left spreads it evenly: 10 over 4 ticks
                // moves 2.5 each tick and leaves 0 at the end.
                double sx = cell.blendX / cell.blendTicks;
                double sz = cell.blendZ / cell.blendTicks;
                cell.x += sx;
                cell.z += sz;
                cell.blendX -= sx;
                cell.blendZ -= sz;
                cell.blendTicks--;
            }
            // Wrapping after the blend keeps positions in [0, width) and [0, depth) even when a
            // blend step crosses the seam.
            cell.x = Periodic.wrap(cell.x, state.width);
            cell.z = Periodic.wrap(cell.z, state.depth);
            cell.fade = Math.clamp(cell.fade + cell.fadeRate, 0f, 1f);
            // The 1e-3 tolerance snaps float drift to exactly 1 and stops the fade-in, so a later
            // check of fade < 1 is not tripped.
            if (cell.fadeRate > 0 && cell.fade > 1f - 1e-3f) {
                cell.fade = 1f;
                cell.fadeRate = 0f;
            }
            // Removal from both the list and byId keeps the two in step; the iterator's remove
            // avoids concurrent modification.
            if ((cell.fadeRate < 0 && cell.fade <= 0f) || cell.dead()) {
                it.remove();
                byId.remove(cell.id);
            }
        }
        // The index is rebuilt only every REINDEX_TICKS ticks; the 32-block margin covers cells
        // that drift in between.
        if (++sinceIndex >= REINDEX_TICKS) {
            state.reindex(32.0);
            sinceIndex = 0;
        }
    }

    /** Samples the field at a position. */
    public Sample sample(double x, double z) {
        return state.sample(x, z);
    }

    /**
     * Change in system pressure at the point over the last 3000 ticks; zero
     * while frozen.
     */
    public double tendency(double x, double z) {
        if (state.frozen) {
            return 0.0;
        }
        double now = state.systemPressure(state.systems, x, z, state.clock, state.drift);
        // The earlier drift assumes the current speed held for all 3000 ticks; past changes of
        // speed are not replayed.
        long back = state.clock - 3000L;
        double before = state.systemPressure(state.systems, x, z, back, state.drift - 3000.0 * state.speed);
        return now - before;
    }
}
