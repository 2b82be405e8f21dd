package com.melnevex.portals.client.far;

import com.melnevex.core.time.LocalTime;

import net.minecraft.world.level.Level;

/**
 * Daylight over far terrain. On a planet with local time the sun stands at another hour a few
 * thousand blocks east, so the far mesh is lit by the local time of each place, not the camera's:
 * the time at a place is the camera's plus {@link #ticksPerBlock} for every block east of it.
 *
 * @param cameraTick    the time of day at the camera, 0 to 24000
 * @param ticksPerBlock how much later the day runs a block further east; 0 where one time holds everywhere
 * @param cameraX       the camera's x, where {@code cameraTick} holds
 */
public record FarDaylight(float cameraTick, float ticksPerBlock, double cameraX) {

    /** Daylight where time runs the same everywhere, at noon. */
    public static final FarDaylight NOON = new FarDaylight(6000.0F, 0.0F, 0.0);

    /** The daylight of {@code level} seen from a camera at {@code x}. */
    public static FarDaylight of(Level level, double x) {
        double offset = LocalTime.offsetTicks(level, x);
        // perBlock is the change in offset over one block. If the offsets at x and x + 1 are 100
        // and 105, perBlock is 5.
        float perBlock = (float) (LocalTime.offsetTicks(level, x + 1.0) - offset);
        double time = LocalTime.clockTicks(level) + offset;
        // floorMod keeps negative times inside the day, and the fraction is added back. A time of
        // -500.25 gives 23499 + 0.75 = 23499.75.
        return new FarDaylight((float) Math.floorMod((long) Math.floor(time), 24000L) + (float) (time - Math.floor(time)),
                perBlock, x);
    }

    /** The time of day at block column {@code x}, 0 to 24000. */
    public float tickAt(double x) {
        double t = cameraTick + ticksPerBlock * (x - cameraX);
        // Wraps any t, negative or beyond a day, into 0..24000.
        return (float) (t - Math.floor(t / 24000.0) * 24000.0);
    }

    /**
     * How bright the sky lights a place whose time of day is {@code tick}: 1 at noon, falling
     * through dusk to a night floor of 0.2 (moonlight) at midnight.
     */
    public static float brightness(float tick) {
        // Tick 6000 is noon and 18000 midnight.
        double sun = Math.cos((tick - 6000.0) / 24000.0 * 2.0 * Math.PI);
        // Full light while sun ≥ 0.25, the 0.2 floor while sun ≤ -0.25. Tick 12000 gives sun 0 and
        // brightness 0.6.
        return (float) Math.clamp(0.2 + 0.8 * Math.clamp(sun * 2.0 + 0.5, 0.0, 1.0), 0.2, 1.0);
    }
}
