package com.melnevex.environment.dive;

import com.melnevex.environment.body.Mode;
import com.melnevex.environment.body.Tissues;

/// Decompression arithmetic over [Tissues]: ceilings, stops, no-stop time and time to surface.
///
/// Everything in this class is a pure function of the loading plus the depth and the gas on the back.
public final class DiveComputer {

    /// Ascent rate used by the time-to-surface schedule, metres per second.
    public static final double ASCENT_MPS = 3.0;

    /// A faster ascent rate, metres per second.
    public static final double FAST_ASCENT_MPS = 6.0;

    /// Deco stop depth interval — stops are rounded deeper to this.
    public static final double STOP_STEP_M = 3.0;

    /// Hard cap on any projected figure. Plans and readouts run this far and stop asking.
    public static final int MAX_S = 99 * 60;

    /// Seconds held at a stop before the ceiling is checked again.
    static final double STOP_STEP_S = 5.0;

    /// NDL search step, in seconds.
    static final double NDL_STEP_S = 10.0;

    /// A decompression plan at one depth, on one gas.
    ///
    ///@param ceilingM      shallowest depth currently safe (<= 0 = surface)
    ///@param stopM         the first required stop, rounded up to [#STOP_STEP_M], or 0 when none is required
    ///@param noStopS       no-decompression remaining at the current depth; 0 once any stop is required
    ///@param toSurfaceS    estimated seconds from the current depth to the surface, stops included
    ///@param safeAltitudeM altitude to which one may rise without decompressing
    public record Plan(double ceilingM, double stopM, int noStopS, int toSurfaceS, double safeAltitudeM) {}

    /// A ceiling in metres, rounded *deeper* to the next stop.
    ///
    ///@param ceilingM metres; above the surface when zero or negative
    public static double stopM(final double ceilingM) {
        // A zero or negative ceiling means no stop, which is what noStopSeconds and the readout
        // rely on.
        if (ceilingM <= 0) return 0.0;
        // Epsilon keeps a ceiling a hair over a step boundary from rounding a whole step deeper.
        return Math.max(STOP_STEP_M, Math.ceil(ceilingM / STOP_STEP_M - 1e-9) * STOP_STEP_M);
    }

    /// The full decompression computation for one depth on one gas.
    ///
    ///@param t          current loading
    ///@param mode       supplies the gradient factor and off-gassing factor
    ///@param depthM     current depth, metres
    ///@param surfaceAtm surface pressure
    ///@param metresPerAtm metres per atm
    ///@param nitrogen   nitrogen fraction of the mix on the back (0 when none)
    ///@param helium     helium fraction of the mix on the back (0 when none)
    public static Plan plan(final Tissues t, final Mode mode, final double depthM, final double surfaceAtm,
            final double metresPerAtm, final double nitrogen, final double helium) {
        final double gf = mode.gfComputer();
        final double ceiling = t.ceilingDepthM(gf, surfaceAtm, metresPerAtm);
        final double stop = stopM(ceiling);
        // Negative depths count as the surface.
        final double d = Math.max(0.0, depthM);
        // No-stop time is computed only when no stop is required, so it is 0 whenever a stop
        // exists.
        final int ndl = stop > 0 ? 0 : noStopSeconds(t, mode, d, surfaceAtm, metresPerAtm, nitrogen, helium);
        return new Plan(ceiling, stop, ndl, toSurfaceSeconds(t, mode, d, surfaceAtm, metresPerAtm, nitrogen, helium), t.safeAltitudeM(gf));
    }

    /// True when the loading's ceiling is at or above the surface.
    static boolean free(final Tissues t, final double gf, final double surfaceAtm) {
        // The small tolerance keeps a ceiling sitting exactly at the surface counted as free
        // despite rounding.
        return t.ceilingAtm(gf) <= surfaceAtm + 1e-9;
    }

    /// Seconds that can still be spent at this depth on this gas before a stop becomes required.
    ///
    ///@param t          current loading
    ///@param mode       supplies the gradient factor and off-gassing factor
    ///@param depthM     current depth, metres
    ///@param surfaceAtm surface pressure
    ///@param metresPerAtm metres per atm
    ///@param nitrogen   back-gas nitrogen fraction
    ///@param helium     back-gas helium fraction
    ///@return seconds, 0 when none is safe now, capped at [#MAX_S]
    public static int noStopSeconds(final Tissues t, final Mode mode, final double depthM, final double surfaceAtm,
            final double metresPerAtm, final double nitrogen, final double helium) {
        final double gf = mode.gfComputer();
        if (!free(t, gf, surfaceAtm)) return 0;

        final double ambient = surfaceAtm + depthM / metresPerAtm;
        // All simulation runs on copies, so the caller's loading is never changed.
        final Tissues sim = t.copy();
        // Walk forward in fixed steps until the ceiling passes the surface.
        for (double time = 0; time < MAX_S; time += NDL_STEP_S) {
            final Tissues before = sim.copy();
            sim.breathe(NDL_STEP_S, ambient, nitrogen, helium, mode.offFactor());
            // Each step is breathed from the previous state, so the state before a step is kept in
            // case that step crosses the ceiling line.
            if (free(sim, gf, surfaceAtm)) continue;
            // Danger inside this step: bisect for where the line was crossed.
            double lo = 0, hi = NDL_STEP_S;
            // Twelve halvings of a 10 s step narrow the crossing to about 2.4 ms; lo always stays
            // on the free side.
            for (int i = 0; i < 12; i++) {
                final double mid = (lo + hi) / 2;
                final Tissues probe = before.copy();
                probe.breathe(mid, ambient, nitrogen, helium, mode.offFactor());
                if (free(probe, gf, surfaceAtm)) lo = mid; else hi = mid;
            }
            // The result is floored, so the figure never overstates the time left.
            return (int) Math.min(MAX_S, Math.floor(time + lo));
        }
        return MAX_S;
    }

    /// Seconds from here to the surface: climbs in [#STOP_STEP_M] steps at [#ASCENT_MPS], holding
    /// [#STOP_STEP_S] at a time wherever the rounded ceiling blocks the way.
    ///
    ///@param t          current loading
    ///@param mode       supplies the gradient factor and off-gassing factor
    ///@param depthM     current depth, metres
    ///@param surfaceAtm surface pressure
    ///@param metresPerAtm metres per atm
    ///@param nitrogen   back-gas nitrogen fraction
    ///@param helium     back-gas helium fraction
    ///@return time in water hereafter, not counting the time already spent, capped at [#MAX_S]
    public static int toSurfaceSeconds(final Tissues t, final Mode mode, final double depthM, final double surfaceAtm,
            final double metresPerAtm, final double nitrogen, final double helium) {
        final double gf = mode.gfComputer();
        final Tissues sim = t.copy();
        double depth = Math.max(0.0, depthM);
        double time = 0;
        // The time cap also ends a hold at a stop that never clears, returning MAX_S.
        while (depth > 1e-6 && time < MAX_S) {
            final double stop = stopM(sim.ceilingDepthM(gf, surfaceAtm, metresPerAtm));
            // The small tolerance treats a stop within a micrometre of the current depth as
            // reached, so the diver holds there instead of climbing a step that can't be taken.
            if (stop >= depth - 1e-6) {
                // Stop reached, or to be reached: sit one step out, then check again.
                sim.breathe(STOP_STEP_S, surfaceAtm + depth / metresPerAtm, nitrogen, helium, mode.offFactor());
                time += STOP_STEP_S;
                continue;
            }
            // Next stop step up, never shallower than the current stop.
            final double target = Math.max(stop, Math.floor((depth - 1e-6) / STOP_STEP_M) * STOP_STEP_M);
            // Each pass climbs at most one second's worth of ascent, so the tissues are updated at
            // least once a second on the way up.
            final double climb = Math.min(depth - target, ASCENT_MPS);
            final double seconds = climb / ASCENT_MPS;
            // Breathe the climb at its mid-depth pressure.
            sim.breathe(seconds, surfaceAtm + (depth - climb / 2) / metresPerAtm, nitrogen, helium, mode.offFactor());
            depth -= climb;
            time += seconds;
        }
        // Partial seconds are rounded up; the tolerance keeps an exact whole number from gaining
        // an extra second.
        return (int) Math.min(MAX_S, Math.ceil(time - 1e-9));
    }
}
