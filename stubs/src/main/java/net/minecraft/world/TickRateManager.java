// Stand-in for Minecraft's net.minecraft.world.TickRateManager: only what this project calls.
package net.minecraft.world;

/** The tick rate of a level and whether ticking is frozen. */
public class TickRateManager {
    protected float tickrate = 20.0F;
    protected boolean frozen;

    public float tickrate() {
        return tickrate;
    }

    /**
     * Minecraft also runs while a frozen game is being stepped; this stub ignores stepping.
     */
    public boolean runsNormally() {
        return !frozen;
    }
}
