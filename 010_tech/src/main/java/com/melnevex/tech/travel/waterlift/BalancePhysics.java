package com.melnevex.tech.travel.waterlift;

import com.melnevex.tech.travel.lift.LiftPhysics;
import com.melnevex.tech.travel.lift.LiftTrip;

/**
 * Physics of the balance lift: two cars on one rope, the heavier falling side
 * pulling the lighter rising side up. The net force on the pair is
 * (m_down − m_up)·g less friction, and its acceleration that over the total
 * moving mass, capped at {@link #ACCEL}.
 */
public final class BalancePhysics {

    public static final double G = 9.81;

    /** Extra mass, kg, the falling side must carry over the rising one. */
    public static final double MARGIN_KG = 50.0;

    /** Acceleration ceiling, m/s². */
    public static final double ACCEL = 1.0;

    public static final double DT = 0.05;

    private BalancePhysics() {}

    /** Water the top car needs to outweigh the bottom one by the margin. */
    public static double waterNeeded(double topDryKg, double bottomKg) {
        // Never negative: a top car already heavy enough needs no water. Top dry 200 kg, bottom
        // 300 kg gives 150 kg.
        return Math.max(0.0, bottomKg - topDryKg + MARGIN_KG);
    }

    /** Instant acceleration m/s² for the two masses; zero or negative means it won't move. */
    public static double accel(double fallingKg, double risingKg) {
        double mass = fallingKg + risingKg;
        double net = (fallingKg - risingKg) * G - LiftPhysics.friction(mass);
        // Capped at ACCEL but not floored, so callers see a negative value when the pair cannot
        // move.
        return Math.min(ACCEL, net / mass);
    }

    /**
     * Result of one substep. The brake energy is the residual of the gravity
     * work after friction and the change in kinetic energy.
     */
    public record Move(double speed, double distance, double gravityJ, double frictionJ, double brakeJ, double motionJ,
            double accel, boolean arrived, boolean stalled) {}

    /**
     * One substep. When the net force cannot move the pair, a moving pair
     * decelerates to a stop, and a pair at rest short of the end stalls.
     */
    public static Move step(double speed, double gone, double run, double fallingKg, double risingKg, double top) {
        double mass = fallingKg + risingKg;
        double friction = LiftPhysics.friction(mass);
        double pull = (fallingKg - risingKg) * G;
        double a = accel(fallingKg, risingKg);

        double v;
        double d;
        if (a <= 0.0) {
            // No forward pull: stall at rest, otherwise brake to a stop.
            if (speed <= 0.0 && run - gone > 0.02) {
                return new Move(0, 0, 0, 0, 0, 0, 0, false, true);
            }
            // Coasts down at the ceiling rate; 0.5 m/s loses 0.05 m/s per step.
            v = Math.max(0.0, speed - ACCEL * DT);
            // Never steps past the end of the run.
            d = Math.min(v * DT, Math.max(0.0, run - gone));
            // Reported as the braking rate applied, not the negative net value.
            a = ACCEL;
        } else {
            double[] next = LiftTrip.step(gone, speed, top, a, run);
            v = next[1];
            d = next[0] - gone;
        }
        // Arrival needs both the end reached and the speed zero; 1e-9 absorbs rounding in the
        // distance sum.
        boolean arrived = gone + d >= run - 1e-9 && v == 0.0;

        double gravityJ = pull * d;
        double frictionJ = friction * d;
        double motionJ = 0.5 * mass * (v * v - speed * speed);
        // Whatever gravity work friction and kinetic gain don't take is booked as brake, which
        // keeps the ledger balanced.
        double brakeJ = gravityJ - frictionJ - motionJ;
        return new Move(v, d, gravityJ, frictionJ, brakeJ, motionJ, a, arrived, false);
    }
}
