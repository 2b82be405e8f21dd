package com.melnevex.environment.body;

/**
 * The simulation mode: the body physics parameters for forgiving or realistic play.
 */
public record Mode(
        String id,
        double bodyClock,
        double offFactor,
        double gfComputer,
        double gfBends,
        double bubbleTauS,
        double acclimMPerDay,
        int amsOnsetTicks,
        double coreMinC,
        double coreMaxC,
        double tucFactor,
        float floorHealth) {

    /**
     * Fields in order: id, bodyClock, offFactor, gfComputer, gfBends, bubbleTauS, acclimMPerDay,
     * amsOnsetTicks, coreMinC, coreMaxC, tucFactor, floorHealth.
     */
    public static final Mode FORGIVING = new Mode(
            "forgiving", 5, 6, 1.3, 1.5, 30, 270, 7200,
            33, 39.9, 2, 2f);

    public static final Mode REALISTIC = new Mode(
            "realistic", 20, 1, 0.85, 1.0, 600, 135, 2400,
            15, 44, 1, 0f);

    /** Realistic when asked for, forgiving otherwise. */
    public static Mode of(boolean realistic) {
        return realistic ? REALISTIC : FORGIVING;
    }

    public boolean realistic() {
        // Compares by identity, so an equal Mode built elsewhere is not realistic.
        return this == REALISTIC;
    }

    /** Body minutes that pass over this many game seconds. */
    public double bodyMinutes(double gameSeconds) {
        // For example, 60 game seconds give 5 body minutes in forgiving mode and 20 in realistic
        // mode.
        return gameSeconds * bodyClock / 60.0;
    }
}
