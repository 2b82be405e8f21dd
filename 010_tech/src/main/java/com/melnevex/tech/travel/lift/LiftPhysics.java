package com.melnevex.tech.travel.lift;

/** What every rope lift shares: gravity and the rolling friction of its pulleys and guides. */
public final class LiftPhysics {

    /**
     * m/s², applied to both the pull and the friction.
     */
    public static final double G = 9.81;
    /** Friction of pulleys and guides, as a share of the moving weight. */
    public static final double FRICTION = 0.02;
    /** Seconds per tick. */
    public static final double DT = 0.05;

    private LiftPhysics() {}

    /** Friction force, N, on {@code massKg} of moving cars, riders and counterweight. */
    public static double friction(double massKg) {
        return FRICTION * Math.max(0.0, massKg) * G;
    }

    /**
     * Acceleration, m/s², of a car of {@code carKg} hung against {@code counterKg}: positive when
     * the car side goes down, negative when the counterweight wins, zero when friction holds them.
     */
    public static double accel(double carKg, double counterKg) {
        double mass = carKg + counterKg;
        // No mass gives no motion, and this also keeps the division below from dividing by zero.
        if (mass <= 0) return 0.0;
        double pull = (carKg - counterKg) * G;
        double f = friction(mass);
        // Friction holds the pair still until the pull beats it.
        if (Math.abs(pull) <= f) return 0.0;
        // Friction always opposes the pull. For 250 kg against 200 kg: pull 490.5 N, friction
        // 88.29 N, (490.5 - 88.29) / 450 ≈ 0.894 m/s².
        return (pull - Math.signum(pull) * f) / mass;
    }
}
