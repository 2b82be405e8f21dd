package com.melnevex.portals.dim;

/**
 * A flag recording whether a level's tick loop is currently in progress.
 */
public final class LevelLoop {

    /**
     * Not volatile, so a change is only sure to be seen on the thread that made it.
     */
    private static boolean running;

    private LevelLoop() {}

    /** Marks a level's tick loop as in progress. */
    public static void enter() {
        running = true;
    }

    /** Marks that no level's tick loop is in progress. */
    public static void exit() {
        running = false;
    }

    /** Whether any level's ticking is currently in progress. */
    public static boolean running() {
        return running;
    }
}
