package com.melnevex.tech.travel.zipline;

/**
 * The shared trolley formula, stepped identically on server and client. Speeds are blocks per
 * second, one step is one tick. Along the line gravity pulls with g·rise and rolling friction holds
 * back with g·friction·run; the rider's brake adds {@link #BRAKE}. The trolley never runs back up
 * the line and never passes its end.
 */
public final class ZipPhysics {

    /**
     * In blocks/s², taking a block as a metre.
     */
    public static final double G = 9.81;
    /** Seconds per tick. */
    public static final double DT = 0.05;
    /** Deceleration of the held brake, blocks/s². */
    public static final double BRAKE = 6.0;

    /**
     * The line's shape per block of its length: {@code rise} is the drop (positive going down),
     * {@code run} the horizontal part.
     */
    public record Slope(double rise, double run) {
    }

    private ZipPhysics() {}

    /** The shallowest grade on which gravity beats rolling friction, so a trolley at rest starts off. */
    public static double minGrade(double friction) {
        // With the brake off, accel is g·(rise − friction·run), which is at least 0 exactly when
        // rise/run is at least friction. So the minimum grade equals the friction.
        return friction;
    }

    /** Acceleration along the line, blocks/s². */
    public static double accel(Slope slope, double friction, boolean braking) {
        // Example: 4 down over 8 across gives rise 0.447 and run 0.894. With friction 0.1 that is
        // 9.81·(0.447 − 0.089) ≈ 3.51 blocks/s².
        return G * (slope.rise() - friction * slope.run()) - (braking ? BRAKE : 0.0);
    }

    /**
     * One tick from distance {@code s} at speed {@code v}: the new {@code {s, v}}. The speed stays
     * within 0 and {@code topSpeed}; at {@code end} the trolley stops.
     */
    public static double[] step(double s, double v, double end, Slope slope, double friction, double topSpeed,
            boolean braking) {
        // A trolley at or past the end stays pinned there at rest.
        if (s >= end) return new double[] { end, 0.0 };
        double a = accel(slope, friction, braking);
        // The clamp at 0 keeps braking from running the trolley back up the line. Math.clamp
        // throws if topSpeed is below 0.
        double next = Math.clamp(v + a * DT, 0.0, topSpeed);
        // Trapezoid over the tick: the mean of the two speeds.
        double at = s + (v + next) * 0.5 * DT;
        // A tick that would carry the trolley past the end stops it on the end instead.
        if (at >= end) return new double[] { end, 0.0 };
        return new double[] { at, next };
    }
}
