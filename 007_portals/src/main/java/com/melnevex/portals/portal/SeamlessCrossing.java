package com.melnevex.portals.portal;

import java.util.Optional;

/**
 * Carrying a heading across the seam, and deciding what a client is allowed to
 * claim on the way past.
 *
 * <p>The arrival position is a function of the feet and the seam, and the
 * heading change is read off the mapped view vector, so yaw and pitch stay
 * consistent.
 */
public final class SeamlessCrossing {
    /**
     * How far in front of the doorway a claimed eye position may still be.
     */
    public static final double EYE_FRONT_TOLERANCE = 0.05;

    /**
     * Blocks of slack tolerated outside the doorway rectangle.
     */
    public static final double APERTURE_SLACK = 0.3;

    /**
     * Blocks a claim may drift from the server's position, on top of the
     * actor's speed.
     */
    public static final double POSITION_SLACK = 1.5;

    private static final Vec3d UP = new Vec3d(0.0, 1.0, 0.0);

    private SeamlessCrossing() {
    }

    /**
     * The seam mapping applied to feet: the eye maps through the seam and the
     * feet fall out beneath it, so a player standing part-way through the
     * doorway arrives part-way through the exit.
     */
    public static Vec3d mapFeet(PortalTransform transform, Vec3d feet, double eyeHeight) {
        // Mapping the eye rather than the feet keeps the viewpoint continuous; the feet are then
        // placed eyeHeight straight down in world space.
        Vec3d eye = feet.add(UP.scale(eyeHeight));
        return transform.mapPosition(eye).subtract(UP.scale(eyeHeight));
    }

    /**
     * The facing change a crossing imposes on a heading, wrapped to
     * [-180, 180).
     */
    public static float yawDelta(PortalTransform transform, float yaw) {
        return wrapDegrees(transform.mapYaw(yaw) - yaw);
    }

    /**
     * The pitch change a crossing imposes, with the mapped pitch clamped to
     * ±90; zero when the mapped pitch is not finite.
     */
    public static float pitchDelta(PortalTransform transform, float yaw, float pitch) {
        float mapped = transform.mapPitch(yaw, pitch);
        if (!Float.isFinite(mapped)) {
            return 0.0F;
        }
        // Returns a delta so the caller can add it to the current pitch; the clamp keeps the
        // result within the ±90 pitch range.
        return Math.clamp(mapped, -90.0F, 90.0F) - pitch;
    }

    /**
     * What is wrong with a client's claimed exit position, if anything. Checked
     * in the source doorway's frame: eye height against the body, distance from
     * the server's position, depth through the doorway and sideways position
     * within it.
     */
    public static Optional<String> problem(PortalFrame source, Vec3d serverFeet,
                                           Vec3d claimedFeet, double eyeHeight,
                                           double bodyHeight, double speed) {
        if (!serverFeet.isFinite() || !claimedFeet.isFinite()
                || !Double.isFinite(eyeHeight) || !Double.isFinite(speed)) {
            return Optional.of("non-finite claim");
        }
        // The 0.01 allowance accepts eye heights that sit just at the top of the body.
        if (eyeHeight < 0.0 || eyeHeight > bodyHeight + 0.01) {
            return Optional.of("eye height " + eyeHeight + " outside a " + bodyHeight + " body");
        }
        double drift = claimedFeet.subtract(serverFeet).length();
        // Faster actors are allowed proportionally more drift from the server's position.
        if (drift > POSITION_SLACK + speed) {
            return Optional.of("claim is " + drift + " blocks from the server's position");
        }
        Vec3d local = source.localOf(claimedFeet.add(UP.scale(eyeHeight)));
        if (local.z() > EYE_FRONT_TOLERANCE) {
            return Optional.of("eye is still " + local.z() + " in front of the doorway");
        }
        // The depth allowance behind the doorway is 2 blocks plus two ticks' worth of speed.
        if (local.z() < -(2.0 + 2.0 * speed)) {
            return Optional.of("eye is " + (-local.z()) + " behind the doorway");
        }
        // Slack is converted from blocks to unit fractions; for example, 0.3 blocks on a 3-wide
        // doorway gives 0.1.
        double slackU = APERTURE_SLACK / source.width();
        double slackV = APERTURE_SLACK / source.height();
        if (local.x() < -slackU || local.x() > 1.0 + slackU
                || local.y() < -slackV || local.y() > 1.0 + slackV) {
            return Optional.of("eye is outside the doorway at u=" + local.x() + " v=" + local.y());
        }
        return Optional.empty();
    }

    static float wrapDegrees(float degrees) {
        // Java's % keeps the dividend's sign, so both corrections are needed; for example, -190 %
        // 360 = -190, which becomes 170.
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }
}
