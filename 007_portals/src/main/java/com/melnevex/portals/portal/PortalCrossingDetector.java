package com.melnevex.portals.portal;

import java.util.Optional;

/**
 * Decides whether a straight-line movement step carries a traveller through a portal, and where.
 *
 * <p>A step from {@code p0} to {@code p1} crosses the plane when the signed distance goes from
 * strictly in front to on or behind:
 * <pre>
 *     s0 = (p0 - origin) · normal,   s1 = (p1 - origin) · normal
 *     crossed  ⟺  s0 > 0  ∧  s1 ≤ 0
 * </pre>
 * and the crossing point lies within the aperture.
 *
 * <p>This class knows no Minecraft types: it is pure geometry.
 */
public final class PortalCrossingDetector {

    /** Default tolerance around the aperture edges, in aperture units. */
    public static final double DEFAULT_MARGIN = 0.06;

    private PortalCrossingDetector() {
    }

    /**
     * A verified crossing: where the plane was crossed and how much of the step remained.
     *
     * @param segmentFraction the fraction of the step at which the plane was crossed, [0, 1]
     * @param u               local horizontal position at crossing, 0 = left edge, 1 = right edge
     * @param v               local vertical position at crossing, 0 = bottom
     * @param entryPosition   world position at the plane crossing
     * @param travelSpeed     length of the whole movement segment
     */
    public record Hit(
            double segmentFraction,
            double u,
            double v,
            Vec3d entryPosition,
            double travelSpeed) {

        /** Fraction of the step that remained after the crossing, [0, 1]. */
        public double remainingFraction() {
            return 1.0 - segmentFraction;
        }
    }

    /**
     * Tests whether the step {@code from}→{@code to} carries an entity through {@code frame}'s plane
     * within its portal aperture.
     *
     * @return a hit with the crossing details, or empty for: a non-finite step, starting on or behind
     *         the plane, not finishing on or behind it, or crossing the plane outside the opening.
     */
    public static Optional<Hit> detect(PortalFrame frame, Vec3d from, Vec3d to) {
        return detect(frame, from, to, DEFAULT_MARGIN);
    }

    /** As {@link #detect(PortalFrame, Vec3d, Vec3d)} with an explicit aperture margin. */
    public static Optional<Hit> detect(PortalFrame frame, Vec3d from, Vec3d to, double margin) {
        // Non-finite input would turn every distance into NaN, and the comparisons below would
        // then behave unpredictably.
        if (!from.isFinite() || !to.isFinite()) {
            return Optional.empty();
        }
        double startDistance = frame.signedDistance(from);
        double endDistance = frame.signedDistance(to);

        // Approach strictly in front, finish on or behind.
        if (!(startDistance > 0.0) || endDistance > 0.0) {
            return Optional.empty();
        }
        double span = startDistance - endDistance;
        // With start > 0 and end <= 0 the span is positive; this guard keeps the division below
        // away from a near-zero denominator.
        if (span < 1.0e-9) {
            return Optional.empty();
        }
        // Example: start 0.3 and end -0.1 give span 0.4 and fraction 0.75, three quarters of the
        // way along the step.
        double fraction = startDistance / span;
        if (fraction < 0.0 || fraction > 1.0) {
            return Optional.empty();
        }

        Vec3d entry = from.lerp(to, fraction);
        Vec3d local = frame.localOf(entry);
        // The aperture test uses local u and v, so the margin is a fraction of width and height,
        // not metres; 0.06 on a 2-wide frame widens each side by 0.12.
        if (!PortalFrame.insideAperture(local, margin)) {
            return Optional.empty();
        }
        // travelSpeed is the full step length, not the part after the plane.
        return Optional.of(new Hit(fraction, local.x(), local.y(), entry, to.subtract(from).length()));
    }

    /** The largest per-step movement, in blocks, treated as plausible. */
    public static double maximumPlausibleStep() {
        return 8.0;
    }
}
