package com.melnevex.portals.portal;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Builds {@link PortalFrame} instances: canonical axes from placement, and frames from blocks,
 * cells or regions.
 *
 * <h2>Canonical orientation</h2>
 * <ul>
 *   <li>{@code up = +Y}, except for vertical normals, where {@code up = −Z};</li>
 *   <li>{@code right = up × normal}.</li>
 * </ul>
 *
 * <p>Frames are only built from axis-aligned normals and fully filled rectangles one cell thick
 * along the normal.
 */
public final class PortalFrames {

    /** Tolerance for axis-component classification and coplanarity, in metres. */
    private static final double AXIS_TOLERANCE = 1.0e-6;
    private static final double COPLANAR_TOLERANCE = 1.0e-6;

    /** The largest number of cells a portal aperture may contain. */
    private static final int MAX_APERTURE_BLOCKS = 4096;

    private PortalFrames() {
    }

    /**
     * Produces the canonical upright frame of a {@code width×height} rectangle anchored at the
     * midpoint of its bottom edge.
     *
     * @param bottomCenter the block at the midpoint of the rectangle's bottom edge
     * @param facing       a horizontal direction, the aperture's normal
     * @param width        aperture width in metres
     * @param height       aperture height in metres
     */
    public static PortalFrame uprightAt(BlockPos bottomCenter, Direction facing, double width, double height) {
        // Only horizontal facings are accepted, because the up axis is fixed to +Y below and would
        // not be perpendicular to a vertical normal.
        if (bottomCenter == null || facing == null || !facing.getAxis().isHorizontal()) {
            throw new IllegalArgumentException("an upright portal needs a block position and horizontal facing");
        }
        Vec3d normal = Vec3d.of(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        Vec3d right = rightAxisFor(normal);
        // The anchor sits at the centre of the block in x and z but on its floor in y, so the
        // aperture starts at ground level.
        Vec3d bottomCentre = Vec3d.of(
                bottomCenter.getX() + 0.5, bottomCenter.getY(), bottomCenter.getZ() + 0.5);
        // The origin moves half the width left along right, so a width of 3 at block x=10 facing
        // south gives an origin at x=12 and u running toward -X.
        return PortalFrame.of(
                bottomCentre.subtract(right.scale(width * 0.5)),
                right, Vec3d.of(0, 1, 0), width, height);
    }

    /**
     * Whether a block's centre lies on the frame's aperture plane and inside the aperture rectangle.
     */
    public static boolean containsCell(PortalFrame frame, BlockPos cell) {
        // Block centres are used, so a cell is on the plane only when the plane passes through the
        // middle of that block.
        Vec3d local = frame.localOf(Vec3d.of(cell.getX() + 0.5, cell.getY() + 0.5, cell.getZ() + 0.5));
        return Math.abs(local.z()) <= AXIS_TOLERANCE
                && local.x() >= 0.0 && local.x() <= 1.0 && local.y() >= 0.0 && local.y() <= 1.0;
    }

    /**
     * The canonical up axis for a normal: {@code +Y}, except for vertical normals, where it is
     * {@code −Z}.
     */
    public static Vec3d upAxisFor(Vec3d normal) {
        // The 0.5 threshold splits axis-aligned normals cleanly; for any other normal the up axis
        // may not be perpendicular to it.
        return Math.abs(normal.y()) > 0.5 ? new Vec3d(0, 0, -1) : new Vec3d(0, 1, 0);
    }

    /** The canonical right axis for a normal: {@code upAxis × normal}. */
    public static Vec3d rightAxisFor(Vec3d normal) {
        // Normalising after the cross product keeps the result at unit length; for north (0,0,-1)
        // it gives right = (-1,0,0).
        return upAxisFor(normal).cross(normal).normalize();
    }

    /** The canonical {@code {right, up}} axes for a normal. */
    public static Vec3d[] axesFor(Vec3d normal) {
        return new Vec3d[] {rightAxisFor(normal), upAxisFor(normal)};
    }

    /**
     * Infers a frame from a collection of cells and an axis-aligned unit normal. The distinct cells
     * must lie in one slab along the normal and fill their bounding box exactly.
     *
     * @return the frame, or empty if there are no cells, a cell is invalid, the normal is not
     *         axis-aligned, there are too many cells, or the cells do not form a filled rectangle
     */
    public static Optional<PortalFrame> fromCells(Collection<Vec3d> cells, Vec3d normal) {
        if (cells == null || cells.isEmpty() || normal == null || !normal.isFinite()) {
            return Optional.empty();
        }
        int slab = slabAxis(normal);
        if (slab < 0) {
            return Optional.empty();
        }
        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        // De-duplicate through cell identity so the ceiling counts distinct cells.
        Set<Long> unique = new HashSet<>();
        for (Vec3d cell : cells) {
            if (cell == null || !cell.isFinite()) {
                return Optional.empty();
            }
            int x = floor(cell.x());
            int y = floor(cell.y());
            int z = floor(cell.z());
            // Duplicates are skipped before the size check and the bounds update, leaving the
            // count and the bounding box unchanged.
            if (!unique.add(BlockPos.asLong(x, y, z))) {
                continue;
            }
            // Stop once past the ceiling.
            if (unique.size() > MAX_APERTURE_BLOCKS) {
                return Optional.empty();
            }
            min[0] = Math.min(min[0], x);
            max[0] = Math.max(max[0], x);
            min[1] = Math.min(min[1], y);
            max[1] = Math.max(max[1], y);
            min[2] = Math.min(min[2], z);
            max[2] = Math.max(max[2], z);
        }
        // The distinct count is compared with the box volume in build to prove the rectangle is
        // filled.
        return build(normal, slab, min, max, unique.size());
    }

    /** Converts block positions to cells and infers a frame from them. */
    public static Optional<PortalFrame> fromBlocks(Collection<BlockPos> blocks, Direction normal) {
        if (blocks == null || blocks.isEmpty() || normal == null) {
            return Optional.empty();
        }
        // Null positions are dropped silently; if all are null the set is empty and fromCells
        // returns empty.
        Set<Vec3d> cells = new HashSet<>();
        for (BlockPos pos : blocks) {
            if (pos != null) {
                cells.add(new Vec3d(pos.getX(), pos.getY(), pos.getZ()));
            }
        }
        return fromCells(cells, new Vec3d(normal.getStepX(), normal.getStepY(), normal.getStepZ()));
    }

    /** Builds a frame from the rectangular region of cells spanned by two corners. */
    public static Optional<PortalFrame> fromRegion(Vec3d cornerA, Vec3d cornerB, Vec3d normal) {
        if (cornerA == null || cornerB == null || normal == null
                || !cornerA.isFinite() || !cornerB.isFinite()) {
            return Optional.empty();
        }
        int slab = slabAxis(normal);
        if (slab < 0) {
            return Optional.empty();
        }
        int[] min = new int[3];
        int[] max = new int[3];
        for (int axis = 0; axis < 3; axis++) {
            int a = floor(component(cornerA, axis));
            int b = floor(component(cornerB, axis));
            min[axis] = Math.min(a, b);
            max[axis] = Math.max(a, b);
        }
        // The region must be one cell thick along the normal.
        if (max[slab] != min[slab]) {
            return Optional.empty();
        }
        long volume = volume(min, max);
        if (volume > MAX_APERTURE_BLOCKS) {
            return Optional.empty();
        }
        // The cast is lossless here because volume has already been checked against the cap, and a
        // region is filled by definition.
        return build(normal, slab, min, max, (int) volume);
    }

    /**
     * Whether two frames lie in the same plane: parallel normals and zero plane separation.
     */
    public static boolean coplanar(PortalFrame first, PortalFrame second) {
        double alignment = Math.abs(first.normal().dot(second.normal()));
        // The absolute value lets opposite normals still count as parallel; they face away from
        // each other but lie in the same plane.
        if (Math.abs(alignment - 1.0) > AXIS_TOLERANCE) {
            return false;
        }
        // The second frame's origin is measured against the first plane; with parallel normals one
        // point settles the separation.
        return Math.abs(first.signedDistance(second.origin())) <= COPLANAR_TOLERANCE;
    }

    /**
     * Whether two <em>coplanar</em> apertures intersect as rectangles, measured in the first frame's
     * local coordinates.
     */
    public static boolean overlapping(PortalFrame first, PortalFrame second) {
        if (!coplanar(first, second)) {
            return false;
        }
        Vec3d localCentre = first.localOf(second.center());
        // The second aperture's half extents along the first frame's axes.
        Vec3d secondRight = second.rightAxis();
        Vec3d secondUp = second.upAxis();
        Vec3d firstRight = first.rightAxis();
        Vec3d firstUp = first.upAxis();
        // This projects the second rectangle's half extents onto the first frame's axes; it stays
        // exact for rotations of the same plane.
        double halfU = Math.abs(secondRight.dot(firstRight)) * second.width() * 0.5
                + Math.abs(secondUp.dot(firstRight)) * second.height() * 0.5;
        double halfV = Math.abs(secondRight.dot(firstUp)) * second.width() * 0.5
                + Math.abs(secondUp.dot(firstUp)) * second.height() * 0.5;
        // The half extents are in metres, so they are divided by the first frame's extents to get
        // local fractions.
        double minU = localCentre.x() - halfU / first.width();
        double maxU = localCentre.x() + halfU / first.width();
        double minV = localCentre.y() - halfV / first.height();
        double maxV = localCentre.y() + halfV / first.height();
        // Positive-measure intersection: merely touching at an edge is not an overlap.
        return minU < 1.0 && maxU > 0.0 && minV < 1.0 && maxV > 0.0;
    }

    /**
     * Distance in metres from a point to the frame's finite rectangle: zero on the aperture.
     */
    public static double distanceToAperture(PortalFrame frame, Vec3d point) {
        Vec3d local = frame.localOf(point);
        // Clamping u and v to [0, 1] and setting w to 0 gives the nearest point on the rectangle,
        // including its edges and corners.
        Vec3d nearest = frame.pointOf(
                Math.clamp(local.x(), 0.0, 1.0),
                Math.clamp(local.y(), 0.0, 1.0),
                0.0);
        return point.subtract(nearest).length();
    }

    /**
     * The axis a unit normal points along, or {@code -1} if the normal is not exactly one of the
     * six axis directions.
     */
    public static int slabAxis(Vec3d normal) {
        if (normal == null || !normal.isFinite()) {
            return -1;
        }
        int found = -1;
        for (int axis = 0; axis < 3; axis++) {
            double value = component(normal, axis);
            if (Math.abs(value) <= AXIS_TOLERANCE) {
                continue;
            }
            // Two non-zero components, or a component that is not plus-or-minus one: not a face
            // normal.
            if (found >= 0 || Math.abs(Math.abs(value) - 1.0) > AXIS_TOLERANCE) {
                return -1;
            }
            found = axis;
        }
        // Still -1 when every component is zero.
        return found;
    }

    /** Builds a frame from a slab axis and a bounding box that must be exactly filled. */
    private static Optional<PortalFrame> build(
            Vec3d normal,
            int slab,
            int[] min,
            int[] max,
            int cellCount) {
        // This repeats the thickness check for the benefit of fromCells, whose input may span
        // several layers.
        if (max[slab] != min[slab]) {
            return Optional.empty();
        }
        // A filled rectangle has exactly as many distinct cells as its box volume; one missing
        // cell makes the count smaller, and the frame is rejected.
        if (volume(min, max) != cellCount) {
            return Optional.empty();
        }
        Vec3d right = rightAxisFor(normal);
        Vec3d up = upAxisFor(normal);
        // The right and up axes must be distinct from each other and from the slab axis.
        int rightAxis = dominantAxis(right);
        int upAxis = dominantAxis(up);
        if (rightAxis == upAxis || rightAxis == slab || upAxis == slab) {
            return Optional.empty();
        }
        double[] origin = new double[3];
        // The plane goes through the middle of the slab layer, which matches the block-centre test
        // in containsCell.
        origin[slab] = min[slab] + 0.5;
        // The origin is the bounding box corner from which the right and up axes point inward.
        origin[rightAxis] = component(right, rightAxis) > 0 ? min[rightAxis] : max[rightAxis] + 1;
        origin[upAxis] = component(up, upAxis) > 0 ? min[upAxis] : max[upAxis] + 1;
        // Sizes count whole cells, so min 3 and max 5 give a width of 3.
        double width = max[rightAxis] - min[rightAxis] + 1;
        double height = max[upAxis] - min[upAxis] + 1;
        return Optional.of(PortalFrame.of(new Vec3d(origin[0], origin[1], origin[2]), right, up, width, height));
    }

    private static long volume(int[] min, int[] max) {
        long volume = 1;
        for (int axis = 0; axis < 3; axis++) {
            // The long cast happens before subtracting, so int extremes cannot overflow the
            // difference.
            volume *= (long) max[axis] - min[axis] + 1;
            // Stop early once past the cap so the product cannot overflow.
            if (volume > MAX_APERTURE_BLOCKS) {
                return volume;
            }
        }
        return volume;
    }

    /** The principal axis occupied by a non-zero unit vector. */
    private static int dominantAxis(Vec3d unit) {
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(component(unit, axis)) > 0.5) {
                return axis;
            }
        }
        return -1;
    }

    private static double component(Vec3d vector, int axis) {
        return switch (axis) {
            case 0 -> vector.x();
            case 1 -> vector.y();
            default -> vector.z();
        };
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }
}
