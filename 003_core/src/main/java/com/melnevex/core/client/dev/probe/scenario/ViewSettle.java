package com.melnevex.core.client.dev.probe.scenario;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Tells a probe when the view has settled: the camera has not moved or turned for a given number
 * of ticks in a row. Ticked once a client tick; {@link #reset()} starts over after a move.
 */
public final class ViewSettle {
    private int ticks;
    private int still;
    private long settledAt;
    private double x, y, z;
    private float yRot, xRot;
    private boolean seen;

    public ViewSettle() {
    }

    /** Starts over, as after a teleport. */
    public void reset() {
        ticks = 0;
        still = 0;
        settledAt = 0L;
        seen = false;
    }

    /** Ticks since the last reset. */
    public int ticks() {
        return ticks;
    }

    /** The {@link System#nanoTime()} at which the view first counted as settled, 0 before. */
    public long settledAt() {
        return settledAt;
    }

    /** One tick: whether the view has now been still for {@code stableTicks} ticks. */
    public boolean tick(Minecraft mc, int stableTicks) {
        ticks++;
        LocalPlayer p = mc.player;
        if (p == null) {
            // With no player the still run restarts, but the last seen position is kept.
            still = 0;
            return false;
        }
        // Exact equality, so any movement at all breaks the run. The first tick after a reset
        // never counts as still.
        boolean same = seen && p.getX() == x && p.getY() == y && p.getZ() == z
                && p.getYRot() == yRot && p.getXRot() == xRot;
        seen = true;
        x = p.getX();
        y = p.getY();
        z = p.getZ();
        yRot = p.getYRot();
        xRot = p.getXRot();
        // For example, with stableTicks 3: the first tick records the view, and three unchanged
        // ticks after it make the fourth tick settled.
        still = same ? still + 1 : 0;
        boolean settled = still >= stableTicks;
        // Only the first settled tick sets the time; later ticks leave it as it is.
        if (settled && settledAt == 0L) settledAt = System.nanoTime();
        return settled;
    }
}
