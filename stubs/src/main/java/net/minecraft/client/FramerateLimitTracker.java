// Stand-in for Minecraft's net.minecraft.client.FramerateLimitTracker: only what this project calls.
package net.minecraft.client;

public class FramerateLimitTracker {
    /** Why frames are being held back, if they are. */
    public enum FramerateThrottleReason { NONE, WINDOW_ICONIFIED, LONG_AFK, OUT_OF_LEVEL_MENU }

    /**
     * Always NONE here; Minecraft derives the reason from window and idle state.
     */
    public FramerateThrottleReason getThrottleReason() {
        return FramerateThrottleReason.NONE;
    }
}
