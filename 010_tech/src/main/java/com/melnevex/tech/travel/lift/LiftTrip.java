package com.melnevex.tech.travel.lift;

/**
 * A trip of known length run at a constant acceleration {@code a}: speed builds to {@code top}
 * and falls again in time to stop exactly at the end, one tick ({@link LiftPhysics#DT}) per step.
 */
public final class LiftTrip {

    private LiftTrip() {}

    /**
     * One step from {@code gone} metres into a trip of {@code run} metres at {@code speed}: the new
     * {@code {gone, speed}}. The end is reached at speed 0; a step that would pass it stops on it.
     */
    public static double[] step(double gone, double speed, double top, double a, double run) {
        double left = run - gone;
        // This returns run in every case: at or past the end, or with no acceleration, the trip
        // jumps to its end at rest.
        if (left <= 1e-9 || a <= 0) return new double[] { Math.min(gone, run) + Math.max(0.0, left), 0.0 };
        double dt = LiftPhysics.DT;
        // Slow down once the distance it takes to stop reaches what is left.
        double stopping = speed * speed / (2 * a);
        double v = stopping >= left ? Math.max(0.0, speed - a * dt) : Math.min(top, speed + a * dt);
        // Never faster than a stop within what is left allows.
        v = Math.min(v, Math.sqrt(2 * a * left));
        // Distance is the average of the old and new speed over one tick.
        double d = (speed + v) * 0.5 * dt;
        // A step landing within a micrometre of the end counts as arriving.
        if (d >= left - 1e-6) return new double[] { run, 0.0 };
        // Without this a car resting short of the end would never move again.
        if (v <= 0 && d <= 0) {
            // Stopped short: creep on at the least speed one step of acceleration gives.
            v = Math.min(top, a * dt);
            d = v * 0.5 * dt;
            if (d >= left - 1e-6) return new double[] { run, 0.0 };
        }
        return new double[] { gone + d, v };
    }
}
