package com.melnevex.portals.client.sound;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

/**
 * Pure acoustics of a doorway: what a sound that lives in the linked world
 * sounds like in the current world, and how loud it is. No Minecraft types.
 *
 * <p>The perceived source lies along the listener's direction to the point
 * where the line from the listener to the source's image crosses the aperture,
 * at the full path length through the doorway. Loudness scales with the solid
 * angle the aperture subtends from the listener, damped by a cube root, and
 * with how much the path bends inside the doorway.
 */
public final class DoorwayAcoustics {
    /** Subtense that hears the doorway at unity gain: π/2 sr. */
    public static final double FULL_OPEN_SOLID_ANGLE = Math.PI / 2.0;

    /**
     * How far behind the aperture plane a point inside the aperture still
     * counts as being in front of it.
     */
    public static final double STRADDLE = 0.5;

    /**
     * Paths up to this many blocks play immediately; longer ones are delayed
     * at 40 blocks per second.
     */
    public static final double DELAY_DISTANCE = 10.0;

    private static final double TINY = 1e-6;

    private DoorwayAcoustics() {}

    /**
     * Where a sound in {@code far} sounds like it is, as heard from
     * {@code listener} in {@code near}.
     *
     * @param inSight the straight line through the doorway crosses the
     *                aperture itself rather than being clamped to its edge.
     */
    public record Heard(Vec3d position, Vec3d direction, double path, double gain,
            Vec3d nearPoint, Vec3d farPoint, boolean inSight) {}

    /**
     * The hearing, or null when an argument is missing or not finite, or when
     * the listener or the source is behind its portal.
     */
    public static Heard hear(PortalFrame near, PortalFrame far, Vec3d listener, Vec3d source) {
        // Any missing or non-finite input yields no hearing, so callers only ever see a fully
        // computed result or null.
        if (near == null || far == null || listener == null || source == null
                || !listener.isFinite() || !source.isFinite()) {
            return null;
        }
        Vec3d inLocal = near.localOf(listener);
        double dIn = inLocal.z();
        // The listener may stand up to STRADDLE behind the near plane while inside the aperture,
        // so stepping through the doorway does not cut the sound off mid-step.
        if (!inFront(inLocal)) {
            return null;
        }
        Vec3d outLocal = far.localOf(source);
        double dOut = outLocal.z();
        if (!inFront(outLocal)) {
            return null;
        }

        // Both directions are needed: toNear maps the source into the listener's world, toFar maps
        // the listener's outgoing path into the source's world for the bend test.
        PortalTransform toFar = PortalTransform.between(near, far);
        PortalTransform toNear = PortalTransform.between(far, near);
        Vec3d image = toNear.mapPosition(source);
        double u;
        double v;
        // Similar triangles: with the listener 3 ahead of the near plane and the source 1 ahead of
        // the far plane, the line crosses three quarters of the way to the image, at 3 / (3 + 1).
        if (dIn > TINY && dOut > TINY) {
            // Where the straight line from the listener to the image crosses
            // the aperture plane.
            Vec3d cross = listener.lerp(image, dIn / (dIn + dOut));
            Vec3d apertureLocal = near.localOf(cross);
            u = apertureLocal.x();
            v = apertureLocal.y();
        } else if (dIn <= TINY) {
            // The listener sits on the aperture plane: use its own projection.
            u = inLocal.x();
            v = inLocal.y();
        } else {
            // The source sits on its portal's plane: use its projection,
            // mirrored across the doorway.
            u = 1.0 - outLocal.x();
            v = outLocal.y();
        }
        // Decided before clamping; once clamped, a line that missed the aperture lands on its
        // nearest edge and still yields a path.
        boolean inSight = u >= 0 && u <= 1 && v >= 0 && v <= 1;
        u = clamp(u, 0, 1);
        v = clamp(v, 0, 1);

        Vec3d nearPoint = near.pointOf(u, v, 0);   // where it leaves the listener
        Vec3d farPoint = far.pointOf(1 - u, v, 0); // where it appears in the far world

        Vec3d pathVec = nearPoint.subtract(listener);
        Vec3d tailEnd = source.subtract(farPoint);
        double dPath = pathVec.length();
        double dTail = tailEnd.length();
        // The path bends at the aperture: listener to nearPoint, then farPoint to source, summed.
        double path = dPath + dTail;

        Vec3d direction;
        // With the listener on the plane or at the aperture point the path vector has no usable
        // direction, so the direction falls back to the image, then the mapped tail, then straight
        // in through the near face.
        if (dIn > TINY && dPath > TINY) {
            direction = pathVec.scale(1.0 / dPath);
        } else {
            Vec3d nearNormal = near.normal().scale(-1);
            Vec3d arrival = unitOr(image.subtract(listener),
                    dTail > TINY ? unitOr(toNear.mapVelocity(tailEnd), nearNormal) : nearNormal);
            direction = arrival;
        }
        // The perceived position is the full path length along the listener's direction, so a
        // sound far behind the doorway still seems far away.
        Vec3d cochlea = listener.add(direction.scale(path));

        // The more the path turns inside the doorway, the quieter it gets.
        double bend = 1.0;
        // Every leg must have a length, or the cosine would come from a zero vector.
        if (dIn > TINY && dOut > TINY && dPath > TINY && dTail > TINY) {
            Vec3d listenerAhead = unitOr(toFar.mapVelocity(pathVec), null);
            if (listenerAhead != null) {
                double cosine = listenerAhead.dot(tailEnd.scale(1.0 / dTail));
                bend = bendGain(cosine);
            }
        }
        double gain = apertureGain(solidAngle(near, listener)) * bend;

        return new Heard(cochlea, direction, path, gain, nearPoint, farPoint, inSight);
    }

    /** On the near side, or within {@link #STRADDLE} behind the plane inside the aperture. */
    static boolean inFront(Vec3d local) {
        double dIn = local.z();
        return dIn >= 0 || (dIn >= -STRADDLE && PortalFrame.insideAperture(local, 0));
    }

    /** Subtense to gain, capped at 1. */
    public static double apertureGain(double solidAngle) {
        // Also catches NaN, which fails every comparison.
        if (!(solidAngle > 0)) {
            return 0;
        }
        // Cube root softens the falloff: a quarter of FULL_OPEN_SOLID_ANGLE still gives a gain of
        // about 0.63.
        return Math.min(1, Math.cbrt(solidAngle / FULL_OPEN_SOLID_ANGLE));
    }

    /**
     * Gain for the cosine between the incoming and outgoing directions: 1 when
     * the path goes straight on, 0 when it turns right back.
     */
    public static double bendGain(double cosine) {
        return clamp((1.0 + cosine) * 0.5, 0.0, 1.0);
    }

    /**
     * Solid angle, in steradians, of the aperture as seen from the listener.
     * Exact spherical quadrilateral via Van Oosterom & Strackee: no asin, so
     * grazing and direct-hit points both come out smooth.
     */
    public static double solidAngle(PortalFrame frame, Vec3d listener) {
        Vec3d local = frame.localOf(listener);
        // On the plane the formula degenerates; inside the aperture the listener sees a full
        // hemisphere, 2π, and outside it sees nothing.
        if (Math.abs(local.z()) < TINY) {
            return PortalFrame.insideAperture(local, 0) ? Math.PI * 2 : 0;
        }
        Vec3d corner00 = frame.pointOf(0, 0, 0).subtract(listener);
        Vec3d corner10 = frame.pointOf(1, 0, 0).subtract(listener);
        Vec3d corner11 = frame.pointOf(1, 1, 0).subtract(listener);
        Vec3d corner01 = frame.pointOf(0, 1, 0).subtract(listener);
        // The quad is split into two triangles sharing the diagonal 00–11; absolute values make
        // the result independent of which side the listener is on.
        double omega = Math.abs(triangle(corner00, corner10, corner11))
                + Math.abs(triangle(corner00, corner11, corner01));
        // Capped at a hemisphere, the most a flat aperture can subtend.
        return Math.min(Math.PI * 2, omega);
    }

    private static double triangle(Vec3d a, Vec3d b, Vec3d c) {
        double la = a.length();
        double lb = b.length();
        double lc = c.length();
        double numerator = a.dot(b.cross(c));
        double denominator = la * lb * lc
                + a.dot(b) * lc + a.dot(c) * lb + b.dot(c) * la;
        // atan2 keeps a correct quadrant even when the denominator goes negative near the
        // aperture.
        return 2.0 * Math.atan2(numerator, denominator);
    }

    // --- Per-tick emission -------------------------------------------------

    /** The volume to play at and how far from the listener to place the sound. */
    public record Emission(float volume, double distance) {}

    /**
     * The emission for a routed sound. Non-linear sounds and linear ones at
     * volume up to 1 are scaled by the gain and placed at the path length.
     * Louder linear sounds keep their volume and are instead pushed farther
     * out within their range as the gain drops.
     */
    public static Emission emit(float innerVolume, float attenuation,
            boolean linear, double path, double gain) {
        double weight = clamp(gain, 0, 1);
        double distance = Math.max(0, path);
        if (!linear) {
            float base = Math.min(Math.max(innerVolume, 0), 1);
            return new Emission((float) (base * weight), distance);
        }
        if (innerVolume <= 1) {
            // Linear sounds at volume up to 1 are attenuated like non-linear ones.
            return new Emission((float) (Math.max(innerVolume, 0) * weight), distance);
        }
        // Above volume 1, volume and range are scaled together.
        double radius = innerVolume * (double) attenuation;
        double cutoff = Math.min(distance, radius);
        // At gain 1 the sound sits at the path length, capped at the range; at gain 0 it sits at
        // the edge of its range. Range 32, path 10, gain 0.5 gives 32 − 0.5 × 22 = 21.
        return new Emission(innerVolume, radius - weight * (radius - cutoff));
    }

    /**
     * Expected loudness: the clamped volume, and for linear sounds the linear
     * falloff over the sound's range.
     */
    public static double loudness(float innerVolume, float attenuation,
            boolean linear, double distance) {
        double base = clamp(innerVolume, 0, 1);
        if (!linear) {
            return base;
        }
        // Volume above 1 widens the range rather than raising the clamped base.
        double radius = Math.max(innerVolume, 1) * (double) attenuation;
        if (radius <= 0) {
            return 0;
        }
        return base * clamp(1 - distance / radius, 0, 1);
    }

    /** Ticks to wait before playing a sound that travelled {@code path} blocks. */
    public static int delayTicks(double path) {
        return path > DELAY_DISTANCE
                ? (int) (path / 40.0 * 20)
                : 0;
    }

    private static Vec3d unitOr(Vec3d vector, Vec3d fallback) {
        double length = vector.length();
        return length > TINY ? vector.scale(1.0 / length) : fallback;
    }

    private static double clamp(double value, double min, double max) {
        // The lower bound is tested first, so a NaN value passes through the min unchanged.
        return value < min ? min : Math.min(value, max);
    }
}
