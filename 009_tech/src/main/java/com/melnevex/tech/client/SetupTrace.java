package com.melnevex.tech.client;

import net.minecraft.client.Minecraft;

/**
 * A setup screen's "show me": the screen closes so the player can see in the world where the
 * machine's setup steps point (its frame, its cables).
 */
public final class SetupTrace {
    private SetupTrace() {}

    /** Closes the screen, back to the machine under the crosshair. */
    public static void fromCrosshair() {
        // Setting no screen closes whatever screen is open and returns to the world.
        Minecraft.getInstance().setScreen(null);
    }
}
