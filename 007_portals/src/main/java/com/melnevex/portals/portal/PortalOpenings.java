package com.melnevex.portals.portal;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The open doorways of a set of endpoints.
 *
 * <p>An open, linked portal is a hole in the wall. A block counts as part of
 * that hole when it lies strictly inside the doorway rectangle and touches the
 * doorway's plane.
 */
public final class PortalOpenings {
    private PortalOpenings() {
    }

    /**
     * Whether {@code pos} lies inside the plug of an open, linked doorway of
     * {@code dimension}.
     */
    public static boolean interior(Collection<PortalEndpoint> endpoints,
                                   ResourceKey<Level> dimension, BlockPos pos) {
        if (endpoints == null || dimension == null || pos == null) {
            return false;
        }
        // The first matching endpoint wins; null, closed or unlinked endpoints and those in other
        // dimensions are skipped.
        for (PortalEndpoint endpoint : endpoints) {
            if (endpoint != null
                    && endpoint.open()
                    && endpoint.isLinked()
                    && dimension.equals(endpoint.dimension())
                    && plug(endpoint.frame(), pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the block at {@code pos} touches the plane of {@code frame} and
     * lies strictly within its rectangle.
     */
    static boolean plug(PortalFrame frame, BlockPos pos) {
        // The eight corners of the unit block are mapped into the frame's local basis, giving the
        // block's extent along the lateral (u), vertical (v) and normal (w) axes.
        double minU = Double.POSITIVE_INFINITY;
        double maxU = Double.NEGATIVE_INFINITY;
        double minV = Double.POSITIVE_INFINITY;
        double maxV = Double.NEGATIVE_INFINITY;
        double minW = Double.POSITIVE_INFINITY;
        double maxW = Double.NEGATIVE_INFINITY;
        for (int dx = 0; dx <= 1; dx++) {
            for (int dy = 0; dy <= 1; dy++) {
                for (int dz = 0; dz <= 1; dz++) {
                    Vec3d local = frame.localOf(Vec3d.of(pos.getX() + dx,
                            pos.getY() + dy, pos.getZ() + dz));
                    minU = Math.min(minU, local.x());
                    maxU = Math.max(maxU, local.x());
                    minV = Math.min(minV, local.y());
                    maxV = Math.max(maxV, local.y());
                    minW = Math.min(minW, local.z());
                    maxW = Math.max(maxW, local.z());
                }
            }
        }
        // The block touches the doorway plane only when its normal extent straddles zero; the
        // 1.0e-4 margin lets a face lying exactly on the plane count despite rounding.
        if (minW > 1.0e-4 || maxW < -1.0e-4) {
            return false;
        }
        // Strict bounds with the same margin exclude blocks that reach the rectangle's edge, so
        // the frame itself never counts as part of the hole.
        return minU > 1.0e-4 && maxU < 1.0 - 1.0e-4
                && minV > 1.0e-4 && maxV < 1.0 - 1.0e-4;
    }
}
