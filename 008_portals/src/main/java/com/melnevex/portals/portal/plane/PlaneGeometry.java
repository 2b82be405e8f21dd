package com.melnevex.portals.portal.plane;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

/**
 * The plane's shape and where an entry lands.
 */
public final class PlaneGeometry {

    /**
     * This tolerance keeps points that lie exactly on the plane or an edge from flickering between
     * inside and outside through rounding.
     */
    static final double EPSILON = 1.0e-4;

    /** Depth below which a cell counts as behind the aperture. */
    private static final double BEHIND = -0.25;

    /** How many cells a walk through the aperture may take. */
    private static final int MAX_LAYER = 3;

    private PlaneGeometry() {}

    /** World-space centre of the cell {@code p}. */
    static Vec3d centre(BlockPos p) {
        return Vec3d.of(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
    }

    // ---- one definition of the aperture ------------------------------------

    /** {@code true} when the cell lies within the frame's aperture. */
    public static boolean apertureCell(PortalFrame frame, int x, int y, int z) {
        Vec3d p = frame.localOf(Vec3d.of(x + 0.5, y + 0.5, z + 0.5));
        Vec3d n = frame.normal();
        // This is the half-extent of a unit cell along the normal, for example 0.5 for an
        // axis-aligned normal, so any cell the plane cuts still counts.
        double r = 0.5 * (Math.abs(n.x()) + Math.abs(n.y()) + Math.abs(n.z()));
        if (p.z() - r >  EPSILON) return false;
        if (p.z() + r < -EPSILON) return false;
        // Bounds are strict, so a cell whose centre falls exactly on the frame edge is outside.
        return p.x() > 0.0 && p.x() < 1.0 && p.y() > 0.0 && p.y() < 1.0;
    }

    public static boolean apertureCell(PortalFrame frame, BlockPos pos) {
        return apertureCell(frame, pos.getX(), pos.getY(), pos.getZ());
    }

    /** Signed distance from {@code pos}'s centre to the frame's plane. */
    static double depth(PortalFrame frame, BlockPos pos) {
        return frame.signedDistance(centre(pos));
    }

    /** {@code true} when the cell is anywhere but BEHIND the aperture. */
    public static boolean notBehind(PortalFrame frame, BlockPos pos) {
        return depth(frame, pos) > BEHIND;
    }

    /**
     * Where an entry lands.
     *
     * @param u         entry x across the frame, fraction of the width
     * @param v         entry y up the frame, fraction of the height
     * @param near      aperture cells walked through on the source side
     * @param far       aperture cells walked through on the destination side
     * @param target    the first cell past the destination aperture
     * @param direction heading on the destination side
     */
    public record Path(double u, double v, List<BlockPos> near, List<BlockPos> far, BlockPos target, Direction direction) {

        /** The cell just before {@code target}, against the heading. */
        public BlockPos opening() {
            return target.relative(direction.getOpposite());
        }
    }

    /**
     * Traces a step from {@code pos} in {@code direction} through the source
     * aperture and out of the destination one.
     *
     * @return null unless the step enters the aperture from its front and
     *         leaves the destination aperture into open space in front of it.
     */
    public static @Nullable Path enter(PortalFrame source, PortalFrame destination,
                                       PortalTransform transform, BlockPos pos, Direction direction) {
        if (pos == null || direction == null) return null;

        Vec3d c = centre(pos);
        double h0 = source.signedDistance(c);
        // The start must lie clearly in front of the plane; h0 is also the distance to the plane
        // that is used below.
        if (h0 <= EPSILON) return null;       // behind, dead centre, or astride
        // A start cell already inside the aperture is refused, so a step never begins within the
        // plane.
        if (apertureCell(source, pos)) return null;

        Vec3d dir = Vec3d.of(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        final double alongInward = -dir.dot(source.normal());
        // A step parallel to the plane or leading away from it never reaches it.
        if (alongInward <= EPSILON) return null;

        // Where the heading meets the frame's plane.
        Vec3d hit = c.add(dir.scale(h0 / alongInward));
        Vec3d ls = source.localOf(hit);
        // The hit point must fall strictly inside the unit frame, with 0 and 1 excluded.
        if (ls.x() <= 0.0 || ls.x() >= 1.0 || ls.y() <= 0.0 || ls.y() >= 1.0) return null;

        // Walk the aperture cells on the source side until behind it.
        List<BlockPos> near = new ArrayList<>(2);
        BlockPos step = pos;
        for (int i = 0; i < MAX_LAYER; i++) {
            step = step.relative(direction);
            if (!notBehind(source, step)) break;
            // Reaching a cell that is not behind the plane and yet outside the aperture means the
            // step clipped the frame edge, so the path fails.
            if (!apertureCell(source, step)) return null;
            near.add(step);
        }
        // Empty means the very first step was already behind the plane.
        if (near.isEmpty()) return null;

        Vec3d o = transform.mapLook(dir);
        final Direction opposite = Direction.getApproximateNearest(o.x(), o.y(), o.z());

        // u is mirrored because the destination is entered from its front, so its left and right
        // are swapped relative to the source.
        Vec3d far = destination.pointOf(1.0 - ls.x(), ls.y(), 0.0);
        Vec3d ribbon = Vec3d.of(opposite.getStepX(), opposite.getStepY(), opposite.getStepZ());

        // The heading must lead out of the destination's front.
        if (ribbon.dot(destination.normal()) <= EPSILON) return null;

        // Nudge just past the exit point before flooring onto the grid.
        BlockPos ribbonStart = BlockPos.containing(
                far.x() + ribbon.x() * 1.0e-3,
                far.y() + ribbon.y() * 1.0e-3,
                far.z() + ribbon.z() * 1.0e-3);

        List<BlockPos> ribbonFar = new ArrayList<>(2);
        BlockPos walk = ribbonStart;
        for (int i = 0; i < MAX_LAYER; i++, walk = walk.relative(opposite)) {
            if (!apertureCell(destination, walk) || !notBehind(destination, walk)) break;
            ribbonFar.add(walk);
        }

        // The walk must end outside the aperture, in front of the destination.
        if (!apertureCell(destination, walk) && depth(destination, walk) > EPSILON) {
            return new Path(ls.x(), ls.y(), List.copyOf(near), List.copyOf(ribbonFar),
                    walk, opposite);
        }
        return null;
    }

    /** The cardinal direction nearest the frame's normal. */
    public static Direction front(PortalFrame frame) {
        Vec3d n = frame.normal();
        return Direction.getApproximateNearest(n.x(), n.y(), n.z());
    }

    /**
     * The first cell in front of the aperture, walking from {@code pos} along
     * the frame's front direction; null if behind, or if none is found within
     * a few steps.
     */
    public static @Nullable BlockPos frontOf(PortalFrame frame, BlockPos pos) {
        if (!notBehind(frame, pos)) return null;
        Direction front = front(frame);
        BlockPos p = pos;
        for (int i = 0; i < MAX_LAYER; i++) {
            p = p.relative(front);
            // The first non-aperture cell decides the result, and it must lie in front of the
            // plane.
            if (!apertureCell(frame, p)) return depth(frame, p) > EPSILON ? p : null;
        }
        return null;
    }
}
