package com.melnevex.portals.mobs;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

public final class DoorwayGeometry {
	/** How far behind the aperture plane the through point sits. */
	static final double THROUGH_DEPTH = 0.9;

	/** How far in front of the aperture plane the front point sits. */
	static final double FRONT_DEPTH = 1.5;

	/** Height above an upright frame's bottom edge at which a walker's points sit. */
	static final double FEET_LIFT = 0.2;

	private DoorwayGeometry() {
	}

	/**
	 * The point of the aperture rectangle nearest to {@code point}'s projection onto the frame's
	 * plane.
	 */
	static Vec3d nearestAperturePoint(final PortalFrame frame, final Vec3d point) {
		final Vec3d at = frame.localOf(point);
		// The local z (depth) is dropped, so the result always lies on the plane, inside or on the
		// rectangle's edge.
		return frame.pointOf(clamp01(at.x()), clamp01(at.y()), 0.0);
	}

	/**
	 * Distance from {@code point} to the nearest point of {@code frame}'s aperture rectangle.
	 */
	public static double apertureDistance(final PortalFrame frame, final Vec3d point) {
		return point.subtract(nearestAperturePoint(frame, point)).length();
	}

	/**
	 * Where the segment from {@code from} to {@code to} pierces {@code frame}'s plane from the
	 * front side to the back, with its parameter along the segment. Null when the segment does not
	 * cross from front to back, or meets the plane outside the rectangle padded by {@code margin}
	 * blocks on each edge.
	 */
	public static Crossing through(
			final PortalFrame frame,
			final Vec3d from,
			final Vec3d to,
			final double margin) {
		final double fromDepth = frame.signedDistance(from);
		final double toDepth = frame.signedDistance(to);
		// Written with negations so that a NaN depth also fails; a segment starting or ending on
		// the plane does not count as crossing.
		if (!(fromDepth > 0) || !(toDepth < 0)) {
			return null;
		}

		// Fraction of the way to the plane by linear interpolation of depths, e.g. depths 3 and -1
		// give t = 0.75.
		final double t = fromDepth / (fromDepth - toDepth);
		final Vec3d point = from.lerp(to, t);
		final Vec3d at = frame.localOf(point);
		// Margin is in blocks but the test is in unit frame coordinates, so it is scaled per axis;
		// 0.15 on a 3-wide frame is 0.05.
		final double marginU = margin / frame.width();
		final double marginV = margin / frame.height();
		if (at.x() < -marginU || at.x() > 1 + marginU || at.y() < -marginV || at.y() > 1 + marginV) {
			return null;
		}

		return new Crossing(t, point, at.x(), at.y());
	}

	/**
	 * Squared travel distance from {@code eye} to {@code point}: straight through the aperture when
	 * the line passes through it, otherwise via the nearest aperture point.
	 */
	public static double distanceSqr(final DoorwayLink link, final Vec3d eye, final Vec3d point) {
		final Vec3d apparent = link.apparent(point);
		// A zero margin here means only lines inside the exact aperture count as straight;
		// everything else takes the bent route.
		if (through(link.near().frame(), eye, apparent, 0.0) != null) {
			return eye.subtract(apparent).lengthSquared();
		}
		final double bent = bentDistance(link, eye, point, apparent);
		return bent * bent;
	}

	/**
	 * Whether the straight line from {@code eye} to {@code point}'s apparent position passes
	 * through {@code link}'s near aperture, padded by {@code margin}.
	 */
	public static boolean straight(
			final DoorwayLink link, final Vec3d eye, final Vec3d point, final double margin) {
		return through(link.near().frame(), eye, link.apparent(point), margin) != null;
	}

	/**
	 * Length of the route from {@code viewer} to the nearest aperture point, then from that point's
	 * far-side counterpart to {@code point}.
	 */
	private static double bentDistance(
			final DoorwayLink link, final Vec3d viewer, final Vec3d point, final Vec3d apparent) {
		final var near = link.near().frame();

		// When the line crosses the plane from front to back, measure from where it crosses;
		// otherwise from the viewer itself.
		final double fromDepth = near.signedDistance(viewer);
		final double toDepth = near.signedDistance(apparent);
		// Without a front-to-back crossing the nearest aperture point is found from the viewer's
		// own position.
		final Vec3d onPlane = fromDepth > 0 && toDepth < 0 ? viewer.lerp(apparent, fromDepth / (fromDepth - toDepth)) : viewer;

		final Vec3d door = nearestAperturePoint(near, onPlane);
		final Vec3d farDoor = link.toFar().mapPosition(door);
		// Both legs are measured on their own sides: the viewer to the near door, then the door's
		// far-side image to the real far point.
		return viewer.subtract(door).length() + farDoor.subtract(point).length();
	}

	/** A crossing of a portal's plane: where, and how far along the segment. */
	public record Crossing(double t, Vec3d point, double u, double v) {}

	/** Whether the frame stands upright. */
	public static boolean upright(final PortalFrame frame) {
		// Only frames whose up axis is within about 8 degrees of vertical count; tilted or floor
		// frames centre their points.
		return frame.up().y() > 0.99;
	}

	/** The point just behind the aperture that a mob walks to when stepping through. */
	public static Vec3d throughPoint(final PortalFrame frame, final boolean walker) {
		return frame.pointOf(0.5, walkHeight(frame, walker), -THROUGH_DEPTH);
	}

	/** The point in front of the aperture. */
	public static Vec3d frontPoint(final PortalFrame frame, final boolean walker) {
		return frame.pointOf(0.5, walkHeight(frame, walker), FRONT_DEPTH);
	}

	/** The relative height of the points: near the bottom edge for walkers at upright frames, else the centre. */
	private static double walkHeight(final PortalFrame frame, final boolean walker) {
		// For a 3-high upright frame this gives 0.2 / 3 ≈ 0.067 of the height; the min keeps
		// frames under 0.4 high at the centre.
		return !walker || !upright(frame) ? 0.5 : Math.min(0.5, FEET_LIFT / frame.height());
	}

	private static double clamp01(final double value) {
		return value < 0 ? 0 : Math.min(value, 1);
	}
}
