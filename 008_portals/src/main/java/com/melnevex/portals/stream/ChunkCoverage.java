package com.melnevex.portals.stream;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import java.util.HashSet;
import java.util.Set;

/**
 * Pure, platform-free geometry that decides which chunks a remote view of one portal needs. No Minecraft
 * types appear here.
 * <p>
 * The chunk set comes from three sources:
 * <ul>
 *     <li>The <b>aperture</b>: the chunk-grid footprint of the portal rectangle inflated by a fixed-size
 *     {@code marginChunks} border on every side. The margin is not scaled by distance.</li>
 *     <li>The <b>core disc</b>: a radius of {@code coreRadiusChunks} around every aperture chunk.</li>
 *     <li>The <b>view-distance disc</b> around the portal center, whose radius grows with the portal's size
 *     and shrinks with the viewer's distance (see {@link #viewDistanceFor}).</li>
 * </ul>
 * <p>
 * Integer chunk coordinates are {@code (long)} packed with chunkX in the low 32 bits and chunkZ in the
 * high 32 bits.
 */
public final class ChunkCoverage {

    /**
     * Chunk edge length in blocks; chunkOf divides by it, so block 31.9 lands in chunk 1 and block
     * -0.5 in chunk -1.
     */
    public static final int BLOCKS_PER_CHUNK = 16;

    /** Hard ceiling on the aperture margin to bound work and ticket volume. */
    public static final int MAX_MARGIN_CHUNKS = 8;

    /** Hard ceiling on the core disc radius. */
    public static final int MAX_CORE_RADIUS_CHUNKS = 8;

    /** Hard ceiling on the distance-driven view distance. */
    public static final int MAX_VIEW_DISTANCE_CHUNKS = 32;

    private ChunkCoverage() {
    }

    /** Pack chunk coordinates into a single {@code long} (chunkX low, chunkZ high). */
    public static long pack(int chunkX, int chunkZ) {
        // Masking before the shift keeps a negative chunkX from sign-extending into the Z half;
        // pack(-1, 2) gives 0x0000_0002_FFFF_FFFF.
        return ((long) chunkX & 0xFFFF_FFFFL) | (((long) chunkZ & 0xFFFF_FFFFL) << 32);
    }

    public static int unpackX(long packedChunkPos) {
        // The int cast restores the sign, so the low half 0xFFFF_FFFF reads back as -1.
        return (int) (packedChunkPos & 0xFFFF_FFFFL);
    }

    public static int unpackZ(long packedChunkPos) {
        // The unsigned shift drops the X half and the int cast restores a negative Z.
        return (int) (packedChunkPos >>> 32);
    }

    public static int chunkOf(double blockCoordinate) {
        // Floor rather than truncation, so negative coordinates round toward negative infinity:
        // -1.0 is chunk -1, not 0.
        return (int) Math.floor(blockCoordinate / BLOCKS_PER_CHUNK);
    }

    /**
     * Tunables for {@link #coverage}. The constructor rejects values outside the ceilings.
     *
     * @param marginChunks            border added around the frame on every side, in chunks
     * @param coreRadiusChunks        disc radius added around every aperture chunk, in chunks
     * @param minViewDistanceChunks   lower clamp for the distance-driven view distance
     * @param maxViewDistanceChunks   upper clamp for the distance-driven view distance
     * @param fullViewApertureBlocks  portal diagonal (blocks) that yields the maximum view distance
     * @param farViewDistanceBlocks   viewer distance (blocks) at which the view distance has shrunk to the
     *                                minimum
     */
    public record Policy(int marginChunks, int coreRadiusChunks, int minViewDistanceChunks,
                         int maxViewDistanceChunks, double fullViewApertureBlocks,
                         double farViewDistanceBlocks) {

        /**
         * Margin 1, core 1, view distance 1..8, full view at a 16-block diagonal, minimum view at
         * 256 blocks away.
         */
        public static final Policy DEFAULT = new Policy(1, 1, 1, 8, 16.0, 256.0);

        public Policy {
            if (marginChunks < 0 || marginChunks > MAX_MARGIN_CHUNKS) {
                throw new IllegalArgumentException("margin chunks out of range: " + marginChunks);
            }
            if (coreRadiusChunks < 0 || coreRadiusChunks > MAX_CORE_RADIUS_CHUNKS) {
                throw new IllegalArgumentException("core radius out of range: " + coreRadiusChunks);
            }
            // Min must not exceed max, so the span in viewDistanceFor is never negative.
            if (minViewDistanceChunks < 0 || maxViewDistanceChunks < minViewDistanceChunks
                    || maxViewDistanceChunks > MAX_VIEW_DISTANCE_CHUNKS) {
                throw new IllegalArgumentException("view distance range is invalid: "
                        + minViewDistanceChunks + ".." + maxViewDistanceChunks);
            }
            // Both sizes are divisors in viewDistanceFor; a floor of one keeps the division finite
            // and positive.
            if (fullViewApertureBlocks < 1.0 || farViewDistanceBlocks < 1.0) {
                throw new IllegalArgumentException("policy reference sizes must be at least one");
            }
        }
    }

    /**
     * Chunks covered by the portal rectangle inflated by a fixed {@code marginChunks} on every side (capped at
     * {@link #MAX_MARGIN_CHUNKS}). The set is independent of the viewer's distance.
     *
     * <p>Corner-aware: the block-space AABB of the frame's corners is rasterised, so a rotated portal still
     * covers its full footprint plus the margin.
     */
    public static Set<Long> apertureChunks(PortalFrame frame, int marginChunks) {
        // Negative input is rejected here, while values above the ceiling are silently capped on
        // the next line.
        if (marginChunks < 0) {
            throw new IllegalArgumentException("margin chunks must not be negative: " + marginChunks);
        }
        int margin = Math.min(marginChunks, MAX_MARGIN_CHUNKS);

        // Only X and Z are used; the footprint is the horizontal AABB of every corner, whatever
        // the frame's tilt.
        Vec3d[] corners = frame.corners();
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (Vec3d corner : corners) {
            minX = Math.min(minX, corner.x());
            maxX = Math.max(maxX, corner.x());
            minZ = Math.min(minZ, corner.z());
            maxZ = Math.max(maxZ, corner.z());
        }

        // Each bound takes its chunk first and then the margin; a frame spanning blocks 0..20 with
        // margin 1 covers chunks -1..2.
        int minChunkX = chunkOf(minX) - margin;
        int maxChunkX = chunkOf(maxX) + margin;
        int minChunkZ = chunkOf(minZ) - margin;
        int maxChunkZ = chunkOf(maxZ) + margin;

        // The result has (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1) entries.
        Set<Long> chunks = new HashSet<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                chunks.add(pack(chunkX, chunkZ));
            }
        }
        return chunks;
    }

    /**
     * Chunks within a circular (Euclidean) disc of {@code radiusChunks} around a chunk coordinate, the radius
     * capped at {@link #MAX_VIEW_DISTANCE_CHUNKS}. Empty for a negative radius.
     */
    public static Set<Long> disc(int centerChunkX, int centerChunkZ, int radiusChunks) {
        Set<Long> chunks = new HashSet<>();
        if (radiusChunks < 0) {
            return chunks;
        }
        // The radius is capped at MAX_VIEW_DISTANCE_CHUNKS, so the loop visits at most 65 by 65
        // cells.
        int radius = Math.min(radiusChunks, MAX_VIEW_DISTANCE_CHUNKS);
        int radiusSquared = radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Inclusive test: radius 1 gives the center plus its four edge neighbours, 5
                // chunks, and never the diagonals.
                if (dx * dx + dz * dz <= radiusSquared) {
                    chunks.add(pack(centerChunkX + dx, centerChunkZ + dz));
                }
            }
        }
        return chunks;
    }

    /** View distance for a viewer standing right at the portal. */
    public static int viewDistanceFor(PortalFrame frame, Policy policy) {
        return viewDistanceFor(frame, policy, 0.0);
    }

    /**
     * Distance-driven view distance (in chunks) for one portal, built from two factors:
     * <ul>
     *     <li>a <b>large-ness</b> factor - the portal diagonal relative to
     *     {@link Policy#fullViewApertureBlocks()}; and</li>
     *     <li>a <b>nearness</b> factor - shrinking with the viewer's distance relative to
     *     {@link Policy#farViewDistanceBlocks()}; a negative distance counts as zero.</li>
     * </ul>
     * The two factors multiply and scale the span between the policy's min and max view distance.
     */
    public static int viewDistanceFor(PortalFrame frame, Policy policy, double viewerDistanceBlocks) {
        // The portal diagonal; a 3 by 4 frame gives 5 blocks.
        double apertureBlocks = Math.sqrt(frame.width() * frame.width() + frame.height() * frame.height());
        double farFactor = clamp01(apertureBlocks / policy.fullViewApertureBlocks());

        // A viewer at zero or negative distance gets the full near factor of 1.
        double distance = Math.max(0.0, viewerDistanceBlocks);
        // Reaches 0 at farViewDistanceBlocks and stays 0 beyond it because of the clamp.
        double nearFactor = clamp01(1.0 - distance / policy.farViewDistanceBlocks());

        int span = policy.maxViewDistanceChunks() - policy.minViewDistanceChunks();
        // Example with DEFAULT: diagonal 8 gives factor 0.5, viewer at 128 gives 0.5, so the
        // result is 1 + round(7 * 0.25) = 3.
        int scaled = policy.minViewDistanceChunks()
                + (int) Math.round(span * farFactor * nearFactor);
        // Both factors are already in [0, 1], so this clamp only guards the bounds of the returned
        // value.
        return Math.clamp(scaled, policy.minViewDistanceChunks(), policy.maxViewDistanceChunks());
    }

    /**
     * The margined aperture, plus a core disc around every aperture chunk, plus a view-distance disc around
     * the portal center. The view distance is clamped to {@code [0, min(MAX_VIEW_DISTANCE_CHUNKS,
     * policy.maxViewDistanceChunks())]}.
     */
    public static Set<Long> coverage(PortalFrame frame, Policy policy, int viewDistanceChunks) {
        // Caller-supplied distances are clamped to both the global ceiling and the policy maximum;
        // a negative request becomes 0, which still yields the center chunk.
        int viewDistance = Math.clamp(viewDistanceChunks, 0,
                Math.min(MAX_VIEW_DISTANCE_CHUNKS, policy.maxViewDistanceChunks()));

        // This copy is what gets extended; the loop below iterates a separate aperture set, so no
        // set is modified while iterated.
        Set<Long> chunks = new HashSet<>(apertureChunks(frame, policy.marginChunks()));

        // Core disc around every aperture chunk.
        if (policy.coreRadiusChunks() > 0) {
            // Work grows with aperture size times disc area; the margin and core ceilings bound
            // both.
            for (Long l : apertureChunks(frame, policy.marginChunks())) {
                long chunk = l;
                Set<Long> core = disc(unpackX(chunk), unpackZ(chunk), policy.coreRadiusChunks());
                chunks.addAll(core);
            }
        }

        // View-distance disc around the portal center.
        Vec3d center = frame.center();
        // With view distance 0 this still adds the center chunk.
        chunks.addAll(disc(chunkOf(center.x()), chunkOf(center.z()), viewDistance));
        return chunks;
    }

    /**
     * The reach in chunks from the portal center's chunk: the larger of the clamped view distance and the
     * aperture's farthest corner offset (per axis) plus the margin and the core radius.
     */
    public static int reachChunks(PortalFrame frame, Policy policy, int viewDistanceChunks) {
        // Uses the same clamp as coverage, so the reach matches the disc that coverage actually
        // builds.
        int viewDistance = Math.clamp(viewDistanceChunks, 0,
                Math.min(MAX_VIEW_DISTANCE_CHUNKS, policy.maxViewDistanceChunks()));
        Vec3d center = frame.center();
        int centerChunkX = chunkOf(center.x());
        int centerChunkZ = chunkOf(center.z());

        int aperture = 0;
        for (Vec3d corner : frame.corners()) {
            // A Chebyshev offset per axis, so the reach bounds the square containing the
            // rectangular aperture.
            aperture = Math.max(aperture, Math.abs(chunkOf(corner.x()) - centerChunkX));
            aperture = Math.max(aperture, Math.abs(chunkOf(corner.z()) - centerChunkZ));
        }
        // The margin is capped exactly as in apertureChunks; the core radius needs no cap because
        // the Policy constructor already enforces it.
        int apertureReach = aperture + Math.min(policy.marginChunks(), MAX_MARGIN_CHUNKS)
                + policy.coreRadiusChunks();
        return Math.max(viewDistance, apertureReach);
    }

    /** Convenience: derive the view distance from the viewer's distance, then build the coverage. */
    public static Set<Long> coverage(PortalFrame frame, Policy policy, double viewerDistanceBlocks) {
        return coverage(frame, policy, viewDistanceFor(frame, policy, viewerDistanceBlocks));
    }

    private static double clamp01(double value) {
        return Math.clamp(value, 0.0, 1.0);
    }
}
