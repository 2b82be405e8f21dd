/*
 * Accumulates a balance lift's energy flows in joules in two sets: per-trip sums that startTrip
 * clears, and lifetime totals plus a trip count that only grow. Each substep is fed through add,
 * which updates both sets at once, while endTrip only bumps the count, so a caller brackets each
 * run with startTrip and endTrip. save and load cover both sets under fixed keys, so a trip in
 * progress survives a reload.
 */
package com.melnevex.tech.travel.waterlift;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Joule accounting for a balance lift. */
public final class BalanceLedger {

    /**
     * Per-trip sums; imbalance combines all five of these and none of the totals.
     */
    private double water;
    private double raised;
    private double friction;
    private double brake;
    private double motion;

    /**
     * Lifetime sums, which startTrip leaves alone; kinetic energy has no lifetime total.
     */
    private double totalWater;
    private double totalRaised;
    private double totalFriction;
    private double totalBrake;

    private int trips;

    public void startTrip() {
        water = 0;
        raised = 0;
        friction = 0;
        brake = 0;
        motion = 0;
    }

    public void endTrip() {
        trips++;
    }

    /**
     * Water energy is the dropped mass times g times the substep distance, so dropKg 100 over 2 m
     * gives 100·9.81·2 = 1962 J. Raised energy uses the pumped mass less the falling car's dry
     * mass, so it goes negative when pumpedKg is below fallingDryKg.
     */
    public void add(BalancePhysics.Move move, double dropKg, double fallingDryKg, double pumpedKg) {
        double waterJ = dropKg * BalancePhysics.G * move.distance();
        double raisedJ = (pumpedKg - fallingDryKg) * BalancePhysics.G * move.distance();
        water += waterJ;
        raised += raisedJ;
        friction += move.frictionJ();
        brake += move.brakeJ();
        motion += move.motionJ();

        totalWater += waterJ;
        totalRaised += raisedJ;
        totalFriction += move.frictionJ();
        totalBrake += move.brakeJ();
    }

    public double waterJ() {
        return water;
    }

    public double raisedJ() {
        return raised;
    }

    public double frictionJ() {
        return friction;
    }

    public double brakeJ() {
        return brake;
    }

    public double motionJ() {
        return motion;
    }

    public double totalWaterJ() {
        return totalWater;
    }

    public double totalRaisedJ() {
        return totalRaised;
    }

    public double totalFrictionJ() {
        return totalFriction;
    }

    public double totalBrakeJ() {
        return totalBrake;
    }

    public int trips() {
        return trips;
    }

    /** Should be 0 by energy conservation; drifts only by floating-point rounding. */
    public double imbalance() {
        return water - raised - friction - brake - motion;
    }

    public void save(ValueOutput out) {
        out.putDouble("water_j", totalWater);
        out.putDouble("raised_j", totalRaised);
        out.putDouble("friction_j", totalFriction);
        out.putDouble("brake_j", totalBrake);
        out.putInt("trips", trips);
        out.putDouble("trip_water_j", water);
        out.putDouble("trip_raised_j", raised);
        out.putDouble("trip_friction_j", friction);
        out.putDouble("trip_brake_j", brake);
        out.putDouble("trip_motion_j", motion);
    }

    /**
     * Every key falls back to 0, so data with no ledger entries loads as a fresh ledger with no
     * trips.
     */
    public void load(ValueInput in) {
        totalWater = in.getDoubleOr("water_j", 0);
        totalRaised = in.getDoubleOr("raised_j", 0);
        totalFriction = in.getDoubleOr("friction_j", 0);
        totalBrake = in.getDoubleOr("brake_j", 0);
        trips = in.getIntOr("trips", 0);
        water = in.getDoubleOr("trip_water_j", 0);
        raised = in.getDoubleOr("trip_raised_j", 0);
        friction = in.getDoubleOr("trip_friction_j", 0);
        brake = in.getDoubleOr("trip_brake_j", 0);
        motion = in.getDoubleOr("trip_motion_j", 0);
    }
}
