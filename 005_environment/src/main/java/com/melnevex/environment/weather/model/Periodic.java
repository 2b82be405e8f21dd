package com.melnevex.environment.weather.model;

/**
 * Wrapping arithmetic for the horizontally periodic world: the shared definition of torus
 * distance.
 */
public final class Periodic {

    private Periodic() {
    }

    /**
     * Wraps a coordinate into [0, period).
     */
    public static double wrap(double v, double period) {
        double r = v % period;
        if (r < 0) {
            r += period;
        }
        // A tiny negative v plus period can round up to exactly period; this maps it back to 0.
        return r >= period ? 0 : r;
    }

    /**
     * Signed shortest delta from one ordinate to another, wrapping at a period.
     */
    public static double delta(double d, double period) {
        // rint picks the nearest multiple, so the result lies in [-period/2, period/2]; e.g.
        // d=900, period=1000 gives -100.
        return d - period * Math.rint(d / period);
    }

    /**
     * Shortest distance on the torus.
     */
    public static double distance(double x1, double z1, double x2, double z2, double width, double depth) {
        return Math.hypot(delta(x2 - x1, width), delta(z2 - z1, depth));
    }

    /**
     * Smooth 0-1 step across an edge pair.
     */
    public static double smoothstep(double edge0, double edge1, double v) {
        // Clamping keeps the output flat outside the edges; edge0 == edge1 divides by zero.
        double t = Math.clamp((v - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Clamps a value to the unit interval.
     */
    public static double unit(double v) {
        return Math.clamp(v, 0, 1);
    }
}
