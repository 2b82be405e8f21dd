package com.melnevex.portals.crossing;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.Optional;

import net.minecraft.world.phys.AABB;

/**
 * An entity half way through a doorway: the part of its box that is already behind the source
 * plane, carried over to where that part now stands at the destination. The crossing service
 * checks that slice for room before letting the entity push further in.
 */
final class CrossingStraddle {

    /** Aperture margin a box may overhang and still count as passing through the opening. */
    private static final double MARGIN = 0.05;

    private CrossingStraddle() {
    }

    /**
     * The destination-side box of the part of {@code box} behind {@code source}'s plane, or empty
     * when the box does not straddle the plane inside the aperture.
     */
    static Optional<AABB> destinationSlice(PortalFrame source, PortalFrame destination, AABB box) {
        // Bounds of the box in the source frame's local coordinates: u and v run across the
        // opening (0 to 1 inside it), and w runs along the plane normal, with negative values
        // behind the plane.
        double minU = Double.POSITIVE_INFINITY, maxU = Double.NEGATIVE_INFINITY;
        double minV = Double.POSITIVE_INFINITY, maxV = Double.NEGATIVE_INFINITY;
        double minW = Double.POSITIVE_INFINITY, maxW = Double.NEGATIVE_INFINITY;
        // All eight corners are needed because the source frame need not line up with the world
        // axes, so any corner can hold an extreme.
        Vec3d[] corners = corners(box);
        for (Vec3d corner : corners) {
            Vec3d local = source.localOf(corner);
            minU = Math.min(minU, local.x());
            maxU = Math.max(maxU, local.x());
            minV = Math.min(minV, local.y());
            maxV = Math.max(maxV, local.y());
            minW = Math.min(minW, local.z());
            maxW = Math.max(maxW, local.z());
        }
        // Only a box cut by the plane straddles; wholly in front or wholly behind is not a straddle.
        if (!(minW < 0.0 && maxW > 0.0)) {
            return Optional.empty();
        }
        // The box must pass through the opening, not beside it.
        if (maxU < -MARGIN || minU > 1.0 + MARGIN || maxV < -MARGIN || minV > 1.0 + MARGIN) {
            return Optional.empty();
        }
        PortalTransform transform = PortalTransform.between(source, destination);
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        // The part behind the plane spans w from minW to 0; its corners map to the destination.
        double[] us = {Math.max(minU, 0.0), Math.min(maxU, 1.0)};
        double[] vs = {Math.max(minV, 0.0), Math.min(maxV, 1.0)};
        double[] ws = {minW, 0.0};
        // The result is the world box around the eight mapped corners of the local slice, so it
        // still encloses the slice when the destination is turned.
        for (double u : us) {
            for (double v : vs) {
                for (double w : ws) {
                    Vec3d mapped = transform.mapPosition(source.pointOf(u, v, w));
                    lo[0] = Math.min(lo[0], mapped.x());
                    lo[1] = Math.min(lo[1], mapped.y());
                    lo[2] = Math.min(lo[2], mapped.z());
                    hi[0] = Math.max(hi[0], mapped.x());
                    hi[1] = Math.max(hi[1], mapped.y());
                    hi[2] = Math.max(hi[2], mapped.z());
                }
            }
        }
        return Optional.of(new AABB(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]));
    }

    /**
     * The order of the corners does not matter here; only their extremes are used.
     */
    private static Vec3d[] corners(AABB box) {
        Vec3d[] out = new Vec3d[8];
        int i = 0;
        for (double x : new double[] {box.minX, box.maxX}) {
            for (double y : new double[] {box.minY, box.maxY}) {
                for (double z : new double[] {box.minZ, box.maxZ}) {
                    out[i++] = new Vec3d(x, y, z);
                }
            }
        }
        return out;
    }
}
