package com.melnevex.core.client.ui;

/**
 * One number's worth of liveness: heavy ease toward the truth, a ghost that holds before it
 * chases, and a one-shot flash when something lands.
 */
public final class UiValue {

    /** The displayed value; negative until {@link #update} first runs (so it can snap). */
    public float shown = -1;
    /** The trailing previous high value, held briefly after a drop before it follows down. */
    public float ghost;
    /** 0..1 "something just arrived" pulse. */
    public float flash;

    private float last;
    private long holdUntil;
    private long lastFrame;

    /**
     * Call once per frame; easing speed comes from the real time between calls.
     */
    public void update(float value) {
        long now = System.nanoTime();
        // After a gap of more than half a second the value snaps instead of easing.
        float dt = lastFrame == 0 || now - lastFrame > 500_000_000L ? 0 : (now - lastFrame) / 1e9f;
        lastFrame = now;
        // The first call, and any call after a long gap, jump straight to the value with no ghost
        // or flash.
        if (shown < 0 || dt == 0) {
            last = ghost = shown = value;
            return;
        }
        // The 0.001 band keeps float jitter from starting a ghost hold or a flash.
        if (value < last - 0.001f) {
            // The ghost keeps the highest recent value across repeated drops.
            ghost = Math.max(ghost, last);
            holdUntil = now + 450_000_000L;
        } else if (value > last + 0.001f) {
            flash = 1;
        }
        last = value;
        shown = Ui.approach(shown, value, 16, dt);
        if (now > holdUntil) ghost = Ui.approach(ghost, shown, 4.5f, dt);
        // The ghost never sits below the shown value.
        ghost = Math.max(ghost, shown);
        flash = Ui.approach(flash, 0, 4, dt);
    }
}
