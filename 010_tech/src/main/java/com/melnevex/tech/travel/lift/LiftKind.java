package com.melnevex.tech.travel.lift;

/**
 * The cars a lift head can hang: each with its dry mass, the height of the floor riders stand on,
 * and the height of its body (where its rope ties on).
 */
public enum LiftKind {
    /** A balance car: a deck with a water tank above it. */
    BALANCE(200.0, 0.1875, 3.0),
    /** A diving bell: an open-bottomed dome on a grating. */
    BELL(150.0, 0.1875, 2.5);

    /** Dry mass, kg. */
    public final double kg;
    /**
     * Both heights are in metres above the car's feet; the balance head hangs a car with its body
     * top at the head's Y minus its height.
     */
    private final double floor;
    private final double height;

    LiftKind(double kg, double floor, double height) {
        this.kg = kg;
        this.floor = floor;
        this.height = height;
    }

    /** Height of the floor above the car's feet, where riders stand. */
    public double floor() {
        return floor;
    }

    /** Height of the car's body above its feet. */
    public double height() {
        return height;
    }
}
