package com.melnevex.portals.client;

/**
 * A view area's footprint as plain numbers, separate from its sections.
 *
 * @param radius        section halo: columns are {@code (2r+1)^2}
 * @param minSectionY   lowest section row the view names
 * @param maxSectionY   highest section row the view names
 */
public record PortalViewShape(int radius, int minSectionY, int maxSectionY) {
    public static final int MIN_RADIUS = 2;
    public static final int SLACK_SECTIONS = 2;
    public static final int RENDER_SECTION_BYTES = 196;
    public static final int DIRTY_STATE_BYTES = 44;

    public PortalViewShape {
        if (radius < 0) {
            throw new IllegalArgumentException("radius must not be negative: " + radius);
        }
        if (maxSectionY < minSectionY) {
            throw new IllegalArgumentException("section rows are empty: " + minSectionY + ".." + maxSectionY);
        }
    }

    /** The shape of vanilla's grid at this render distance: every row of the level. */
    public static PortalViewShape vanilla(int renderDistance, int levelMinSectionY, int levelMaxSectionY) {
        return new PortalViewShape(Math.max(0, renderDistance), levelMinSectionY, levelMaxSectionY);
    }

    /**
     * The shape a portal stream of the given reach occupies: a radius that holds
     * the stream's reach, at least two sections and at most the render distance
     * (itself floored at two).
     *
     * @param anchorSectionY the doorway's section row, or null when the view has
     *                       no doorway, in which case the vertical span covers
     *                       every row of the level; otherwise the span is the
     *                       vertical reach plus {@link #SLACK_SECTIONS} around
     *                       it, clipped to the level
     */
    public static PortalViewShape portal(int streamReach, int renderDistance, int verticalReach,
                                         Integer anchorSectionY, int levelMinSectionY, int levelMaxSectionY) {
        // Example: reach 4 gives radiusHolding 5; with render distance 12 the radius is 5, with
        // render distance 3 it is 3.
        int radius = Math.min(Math.max(2, radiusHolding(streamReach)), Math.max(2, renderDistance));
        if (anchorSectionY == null) {
            return new PortalViewShape(radius, levelMinSectionY, levelMaxSectionY);
        }
        // Example: vertical reach 4 gives half 6, so anchor row 2 in a level of rows -4..19 spans
        // -4..8.
        int half = Math.max(0, verticalReach) + SLACK_SECTIONS;
        // The anchor is clamped first so a doorway outside the level still yields a nonempty span
        // within it.
        int anchor = Math.clamp(anchorSectionY.intValue(), levelMinSectionY, levelMaxSectionY);
        return new PortalViewShape(radius,
                Math.max(levelMinSectionY, anchor - half),
                Math.min(levelMaxSectionY, anchor + half));
    }

    /**
     * The smallest radius past the stream's reach whose square exceeds
     * {@code 2 * (reach - 1)^2}, so that it reaches the corner of a square of
     * half-width {@code reach - 1}.
     */
    public static int radiusHolding(int streamReach) {
        int reach = Math.max(0, streamReach);
        // Long arithmetic keeps the square from overflowing for large reaches.
        long corner = 2L * Math.max(0, reach - 1) * Math.max(0, reach - 1);
        // Example: reach 8 gives corner 2*7*7 = 98, so the radius climbs from 9 to 10, since 100 >
        // 98.
        int radius = reach + 1;
        while ((long) radius * radius <= corner) {
            radius++;
        }
        return radius;
    }

    public int width() {
        return radius * 2 + 1;
    }

    public int height() {
        return maxSectionY - minSectionY + 1;
    }

    public int sections() {
        return width() * width() * height();
    }

    /** The middle section row, rounded down. */
    public int centerSectionY() {
        // Example: rows -4..19 give center 7; rows 0..3 give 1.
        return minSectionY + (maxSectionY - minSectionY) / 2;
    }

    /** The lowest block the view names. */
    public int minBlockY() {
        return minSectionY << 4;
    }

    /** The highest block the view names. */
    public int maxBlockY() {
        return (maxSectionY << 4) + 15;
    }

    /** How far the span reaches from its centre row, on the longer side. */
    public int halfHeight() {
        // An even row count makes the upper side one longer, so the longer side is taken.
        return Math.max(maxSectionY - centerSectionY(), centerSectionY() - minSectionY);
    }

    /** Whether the span covers every row the level has. */
    public boolean holdsEveryRow(int levelMinSectionY, int levelMaxSectionY) {
        return minSectionY <= levelMinSectionY && maxSectionY >= levelMaxSectionY;
    }

    /**
     * Whether this shape still serves a doorway at the given row: always when
     * it holds every row, otherwise when the row, clamped to the level, lies
     * inside the span and within {@link #SLACK_SECTIONS} of its centre toward
     * each side that the level's limits did not cut short.
     *
     * @param anchorSectionY the doorway's section row
     */
    public boolean keeps(int anchorSectionY, int levelMinSectionY, int levelMaxSectionY) {
        if (holdsEveryRow(levelMinSectionY, levelMaxSectionY)) {
            return true;
        }
        int anchor = Math.clamp(anchorSectionY, levelMinSectionY, levelMaxSectionY);
        // The centre test keeps a doorway that drifted toward an edge of its span from being kept,
        // even while still inside it. A side resting on the level's limit has no rows to gain, so
        // drift toward it is not tested.
        return (minSectionY <= levelMinSectionY || anchor >= centerSectionY() - SLACK_SECTIONS)
                && (maxSectionY >= levelMaxSectionY || anchor <= centerSectionY() + SLACK_SECTIONS)
                && anchor >= minSectionY && anchor <= maxSectionY;
    }

    /** Whether this shape's footprint fits inside another's. */
    public boolean fitsIn(PortalViewShape other) {
        return radius <= other.radius && minSectionY >= other.minSectionY && maxSectionY <= other.maxSectionY;
    }

    /** Estimated heap held by the view's {@code RenderSection} objects. */
    public long renderSectionBytes() {
        return (long) sections() * RENDER_SECTION_BYTES;
    }

    /** Estimated heap held by one tracker's dirty states for the view. */
    public long dirtyStateBytes() {
        return (long) sections() * DIRTY_STATE_BYTES;
    }

    /** The view's whole estimated working set: sections plus one tracker. */
    public long estimatedHeapBytes() {
        return renderSectionBytes() + dirtyStateBytes();
    }

    @Override
    public String toString() {
        return "r=" + radius + " y=" + minSectionY + ".." + maxSectionY + " (" + sections() + " sections)";
    }
}
