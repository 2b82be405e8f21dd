package com.melnevex.environment.weather.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shared weather state and its read path: systems, cells and holds, and the
 * sampling of the field at any point.
 */
public final class WeatherState {
    public record Hold(double x, double z, double radius, long until) {
        public boolean active(long clock) {
            return clock < until;
        }
    }

    private static final double WARM_AHEAD = 0.35;
    private static final double WARM_EQ = 0.9367;
    private static final double COLD_BEHIND = 0.08;
    private static final double COLD_EQ = 0.9968;

    public final Winds winds;
    public final int width;
    public final int depth;
    public long clock;
    public double drift;
    /** Multiplier on cell motion and drift. */
    public float speed = 1f;
    /** Multiplier on frontal rain. */
    public float frontal = 1f;
    public boolean frozen;

    final List<WeatherSystem> systems = new ArrayList<>();
    final List<Cell> cells = new ArrayList<>();
    final List<Hold> holds = new ArrayList<>();

    private final CellIndex index;

    public WeatherState(Winds winds) {
        this.winds = winds;
        this.width = winds.width();
        this.depth = winds.depth();
        this.index = new CellIndex(width, depth);
    }

    public List<WeatherSystem> systems() {
        return Collections.unmodifiableList(systems);
    }

    public List<Cell> cells() {
        return Collections.unmodifiableList(cells);
    }

    public List<Hold> holds() {
        return Collections.unmodifiableList(holds);
    }

    /** Replaces the large forms. */
    public void setSystems(java.util.List<WeatherSystem> next) {
        systems.clear();
        systems.addAll(next);
        // Long.MIN_VALUE forces centres() to recompute on the next sample, even if the clock and
        // drift are unchanged.
        centresClock = Long.MIN_VALUE;
    }

    // Cached strength and position of every system, recomputed only when the
    // clock or the drift changes.
    private long centresClock = Long.MIN_VALUE;
    private double centresDrift = Double.NaN;
    private double[] sysX = new double[0];
    private double[] sysZ = new double[0];
    private double[] sysStrength = new double[0];

    private void centres() {
        // The length check also catches a new list of the same clock and drift but a different
        // count.
        if (centresClock == clock && centresDrift == drift && sysX.length == systems.size()) {
            return;
        }
        int n = systems.size();
        if (sysX.length != n) {
            sysX = new double[n];
            sysZ = new double[n];
            sysStrength = new double[n];
        }
        for (int i = 0; i < n; i++) {
            WeatherSystem s = systems.get(i);
            sysStrength[i] = s.strength(clock);
            sysX[i] = s.x(drift, width);
            sysZ[i] = s.z(clock, drift, depth);
        }
        centresClock = clock;
        centresDrift = drift;
    }

    /** Evaluation scratch, reused across samples. */
    private final Sample.Builder scratch = new Sample.Builder();
    private final double[] surfaceWind = new double[2];
    private final double[] heading = new double[2];
    private final double[] equator = new double[2];

    /** Rebuilds the reading index, after the cells have moved. */
    public void reindex(double margin) {
        index.rebuild(cells, margin);
    }

    /**
     * Samples the field at a point. Reuses a single scratch builder across
     * calls.
     */
    public Sample sample(double x, double z) {
        x = Periodic.wrap(x, width);
        z = Periodic.wrap(z, depth);

        var acc = scratch.reset();
        double calm = 1.0;
        // The hold mask is computed once per sample and applied to every system's frontal rain.
        double hold = holds.isEmpty() ? 0.0 : holdMask(x, z);
        centres();

        for (int i = 0; i < systems.size(); i++) {
            double s = sysStrength[i];
            // Systems not yet born or past their life have strength 0 and contribute nothing, not
            // even pressure.
            if (s <= 0.0) {
                continue;
            }
            WeatherSystem sys = systems.get(i);
            double dx = Periodic.delta(x - sysX[i], width);
            double dz = Periodic.delta(z - sysZ[i], depth);
            // Beyond 2.4 radii a round system's Gaussian is below exp(-5.76), about 0.3%; waves
            // get 3.5 because their ellipse stretches 1.5r in z.
            double reach = sys.kind() == SystemKind.WAVE
                    ? 3.5 * sys.radius() : 2.4 * sys.radius();
            if (dx * dx + dz * dz > reach * reach) {
                continue;
            }
            // Only a HIGH returns a factor below 1, so calm only weakens the background wind
            // inside anticyclones.
            calm *= system(sys, s, dx, dz, hold, acc);
        }

        // Background surface wind, damped by the systems' calm factor
        winds.surface(z, clock, surfaceWind);
        acc.wind(surfaceWind[0] * calm, surfaceWind[1] * calm);

        // Cells in the bucket covering the point
        for (Cell cell : index.at(x, z)) {
            cell.contribute(Periodic.delta(x - cell.x, width),
                    Periodic.delta(z - cell.z, depth), acc);
        }

        return acc.build();
    }

    /** The precipitation at a point, read from a full sample. */
    public float precipitation(double x, double z) {
        return sample(x, z).precipitation();
    }

    /** The pressure from the given systems alone, at an explicit clock and drift. */
    public double systemPressure(List<WeatherSystem> list, double x, double z, long atClock, double atDrift) {
        double sum = 0.0;
        for (WeatherSystem s : list) {
            double strength = s.strength(atClock);
            if (strength <= 0.0) {
                continue;
            }
            double dx = Periodic.delta(x - s.x(atDrift, width), width);
            double dz = Periodic.delta(z - s.z(atClock, atDrift, depth), depth);
            sum += s.depth() * strength * Math.exp(-shape(s, dx, dz));
        }
        return sum;
    }

    /** The squared ellipse radius of one system, shared by its pressure and its wind. */
    private static double shape(WeatherSystem s, double dx, double dz) {
        double r = s.radius();
        if (s.kind() == SystemKind.WAVE) {
            // A wave is an ellipse, narrow in x and long in z
            return dx / (0.5 * r) * (dx / (0.5 * r)) + dz / (1.5 * r) * (dz / (1.5 * r));
        }
        return (dx * dx + dz * dz) / (r * r);
    }

    /** One system's pressure, wind, rain and cloud; returns its calm factor. */
    private double system(WeatherSystem s, double strength, double dx, double dz, double hold, Sample.Builder acc) {
        double r = s.radius();
        double q = shape(s, dx, dz);
        double gauss = Math.exp(-q);
        double pressure = s.depth() * strength * gauss;
        acc.pressure(pressure);

        double dist = Math.sqrt(dx * dx + dz * dz);
        if (s.kind() == SystemKind.HIGH) {
            // Anticyclones calm the air but add no cloud or rain
            if (dist > 1e-3) {
                // Tangential speed grows with dist/r times the Gaussian and is capped at 1; the
                // 0.04 divisor normalises depth.
                double m = Math.min(1.0,
                        Math.abs(s.depth()) * strength / 0.04 * 1.2 * (dist / r) * gauss);
                // The turning sense is opposite to a low's and flips between hemispheres.
                double sign = s.north() ? -1.0 : 1.0;
                acc.wind(sign * dz / dist * m, -sign * dx / dist * m);
            }
            return 1.0 - 0.5 * strength * gauss;
        }

        if (dist > 1e-3) {
            double m = Math.min(1.0,
                    Math.abs(s.depth()) * strength / 0.04 * 2.33 * (dist / r) * gauss);
            // Waves carry much weaker wind than cyclones
            if (s.kind() == SystemKind.WAVE) {
                m *= 0.3;
            }
            double sign = s.north() ? 1.0 : -1.0;
            double tx = sign * dz / dist;
            double tz = -sign * dx / dist;
            // The -0.25 radial term turns the wind slightly inward toward the centre of the low.
            acc.wind((tx - 0.25 * dx / dist) * m, (tz - 0.25 * dz / dist) * m);
        }

        // A full hold, mask 1, removes all frontal rain, cloud shield and thunder; the wave's thin
        // cloud is skipped too.
        double rain = s.frontal() * frontal * (1.0 - hold);
        if (rain <= 0.0) {
            return 1.0;
        }
        if (s.kind() == SystemKind.WAVE) {
            // A wave adds thin cloud only
            acc.cloud(0.5 * strength * gauss);
            return 1.0;
        }

        s.heading(heading);
        s.equatorward(winds.belts(), heading, equator);
        double ahead = dx * heading[0] + dz * heading[1];
        double eq = dx * equator[0] + dz * equator[1];
        // Each system seeds its texture from slot and birth, so one system keeps its pattern while
        // a new one in that slot differs.
        long noiseSeed = Seeded.hash(s.slot(), s.birth());

        // Warm-front band: a tilted ellipse ahead of the centre
        double wa = ahead - 0.27749999999999997 * r;
        double wb = eq - 0.421515 * r;
        double along = wa * WARM_AHEAD + wb * WARM_EQ;
        double across = -wa * WARM_EQ + wb * WARM_AHEAD;
        double ew = (along / (r * 0.7)) * (along / (r * 0.7))
                + (across / Math.max(45, r * 0.16)) * (across / Math.max(45, r * 0.16));
        if (ew < 1.0) {
            double texture = 0.85 + 0.15 * Seeded.noise(noiseSeed, along / 60.0, across / 30.0);
            acc.precipitation(rain * strength * (0.35 + 0.3 * strength) * falloff(ew)
                    * texture, false);
        }

        // Cold-front band: a narrow, heavier ellipse
        double ca = ahead + 0.04 * r;
        double cb = eq - 0.4984 * r;
        // The cold band uses the 0.08 and 0.9968 pair of COLD_BEHIND and COLD_EQ; the local width
        // here shadows the field.
        double cAlong = -ca * COLD_BEHIND + cb * COLD_EQ;
        double cAcross = -ca * COLD_EQ - cb * COLD_BEHIND;
        double width = Math.max(16, r * 0.05);
        double ec = (cAlong / (r * 0.5)) * (cAlong / (r * 0.5))
                + (cAcross / width) * (cAcross / width);
        if (ec < 1.0) {
            double texture = 0.8 + 0.2 * Seeded.noise(noiseSeed + 1, cAlong
                    / 30.0, cAcross / 12.0);
            acc.precipitation(rain * strength * (0.55 + 0.4 * strength) * falloff(ec)
                    * texture, true);
        }

        // The thunder ellipse is the cold band widened by 48 blocks on each side of its axis.
        double et = (cAlong / (r * 0.5)) * (cAlong / (r * 0.5))
                + (cAcross / (width + 48)) * (cAcross / (width + 48));
        if (et < 1.0) {
            acc.thunder(rain * strength * s.warmth() * 0.6 * falloff(et));
        }

        // Occlusion: late in the system's life, rain near the centre
        double occluded = Periodic.smoothstep(0.4, 0.7, s.progress(clock));
        double eo = (dx * dx + dz * dz) / ((r * 0.3) * (r * 0.3));
        if (occluded > 0.0 && eo < 1.0) {
            acc.precipitation(rain * strength * 0.3 * occluded * falloff(eo), false);
        }

        // Cloud shield ahead of the centre, plus cloud over the whole body
        acc.cloud(0.85 * strength * rain * Math.exp(
                -((ahead - 0.6 * r) / (0.8 * r)) * ((ahead - 0.6 * r) / (0.8 * r))
                        - (eq / (1.1 * r)) * (eq / (1.1 * r))));
        acc.cloud(0.6 * strength * gauss);
        return 1.0;
    }

    /** 1 up to 0.45, then smoothly down to 0 at 1. */
    private static double falloff(double e) {
        return 1.0 - Periodic.smoothstep(0.45, 1.0, e);
    }

    // Memory ------------------------------------------------------------

    /**
     * How strongly active holds suppress frontal rain at a point: fading out
     * over the last 200 ticks of a hold and across the outer 64 blocks of its
     * radius. Holds without a radius apply everywhere.
     */
    public double holdMask(double x, double z) {
        double mask = 0.0;
        for (Hold h : holds) {
            if (!h.active(clock)) {
                continue;
            }
            // Fades over the last 200 ticks of a hold: at 100 ticks left, smoothstep gives 0.5.
            double time = Periodic.smoothstep(0, 200, h.until() - clock);
            double space = 1.0;
            if (h.radius() > 0.0) {
                double d = Periodic.distance(x, z, h.x(), h.z(), width, depth);
                // With a radius of 64 or less the fade starts at or below the centre, so the mask
                // is partial even at the middle.
                space = 1.0 - Periodic.smoothstep(h.radius() - 64, h.radius(), d);
            }
            // Overlapping holds take the strongest mask rather than adding.
            mask = Math.max(mask, time * space);
        }
        return mask;
    }

    /** True when any active hold covers this point. */
    public boolean held(double x, double z) {
        for (Hold h : holds) {
            if (h.active(clock) && (h.radius() <= 0.0 || Periodic.distance(x, z, h.x(), h.z(), width, depth) < h.radius())) {
                return true;
            }
        }
        return false;
    }

    /** Drops expired holds. */
    void pruneHolds() {
        holds.removeIf(h -> !h.active(clock));
    }

    // Spatial index ------------------------------------------------------

    /** Buckets cells by the area each one covers, queried by reading point. */
    static final class CellIndex {
        private static final double BUCKET = 256.0;
        private final int width, depth;
        private final int nx, nz;
        private final double bw, bd;
        private final List<List<Cell>> buckets;

        CellIndex(int width, int depth) {
            this.width = width;
            this.depth = depth;
            // Buckets are about 256 blocks; a 1000-wide map gets 4 columns of 250.
            nx = Math.max(1, (int) Math.round(width / BUCKET));
            nz = Math.max(1, (int) Math.round(depth / BUCKET));
            bw = (double) width / nx;
            bd = (double) depth / nz;
            buckets = new ArrayList<>(nx * nz);
            for (int i = 0; i < nx * nz; i++) {
                buckets.add(new ArrayList<>(4));
            }
        }

        /** Rehashes every cell into each bucket its padded footprint overlaps. */
        void rebuild(List<Cell> cells, double margin) {
            for (List<Cell> bucket : buckets) {
                bucket.clear();
            }
            for (Cell cell : cells) {
                double reach = cell.reach() + margin;
                int x0 = (int) Math.floor((cell.x - reach) / bw);
                int x1 = (int) Math.floor((cell.x + reach) / bw);
                int z0 = (int) Math.floor((cell.z - reach) / bd);
                int z1 = (int) Math.floor((cell.z + reach) / bd);
                // A footprint spanning the whole map is clamped to one pass so no bucket receives
                // the same cell twice.
                if (x1 - x0 >= nx) {
                    x0 = 0;
                    x1 = nx - 1;
                }
                if (z1 - z0 >= nz) {
                    z0 = 0;
                    z1 = nz - 1;
                }
                for (int j = z0; j <= z1; j++) {
                    for (int i = x0; i <= x1; i++) {
                        // floorMod wraps indices below 0 or past the end, so footprints across the
                        // seam land in the buckets on the other side.
                        buckets.get(Math.floorMod(j, nz) * nx + Math.floorMod(i, nx)).add(cell);
                    }
                }
            }
        }

        /** The bucket covering the point, after wrapping it into {@code [0, size)}. */
        List<Cell> at(double x, double z) {
            // The min guards against floating rounding that would put a point just below width
            // into column nx.
            int i = Math.min(nx - 1, (int) (Periodic.wrap(x, width) / bw));
            int j = Math.min(nz - 1, (int) (Periodic.wrap(z, depth) / bd));
            return buckets.get(j * nx + i);
        }
    }
}
