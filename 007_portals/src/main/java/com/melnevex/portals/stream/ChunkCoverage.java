package com.melnevex.portals.stream;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import java.util.HashSet;
import java.util.Set;

/**
 * Pure chunk-coverage model: portal aperture -> chunk footprint -> bounded background ring.
 *
 * <p>All geometry is in whole chunks, packed into the two 32-bit halves of a {@code long} for efficient set membership: {@link #pack} / {@link #unpackX} / {@link #unpackZ}.
 *
 * <p>A {@code PortalFrame}'s footprint is the chunk bounding rectangle around its corners, expanded by a margin; the view distance is derived from the aperture size and shrinks with viewer distance. The core ring ({@link #disc}) extends a bounded number of chunks beyond each footprint chunk.
 *
 * <p>Every output is bounded: margins and view distances are clamped to {@link #MAX_MARGIN_CHUNKS} / {@link #MAX_VIEW_DISTANCE_CHUNKS} regardless of input, so no input can produce an unbounded disc.
 */
public final class ChunkCoverage {
    /**
     * Blocks per chunk.
     */
    public static final int BLOCKS_PER_CHUNK = 16;

    /**
     * Maximum aperture margin in chunks.
     */
    public static final int MAX_MARGIN_CHUNKS = 8;

    /**
     * Maximum core ring radius in chunks around each footprint chunk.
     */
    public static final int MAX_CORE_RADIUS_CHUNKS = 8;

    /**
     * Maximum view distance in chunks; the hard ceiling for any disc, so a giant frame cannot request larger coverage.
     */
    public static final int MAX_VIEW_DISTANCE_CHUNKS = 32;

    private ChunkCoverage() {
    }

    /**
     * Packs a chunk coordinate into one {@code long}: x in the low half, z in the high half. Set-friendly; {@link #unpackX} / {@link #unpackZ} reverse it.
     */
    public static long pack(int chunkX, int chunkZ) {
        // Masking with 0xFFFF_FFFFL stops sign extension, so a negative x cannot spill ones into
        // the z half. For example, pack(-1, 2) gives 0x0000_0002_FFFF_FFFF.
        return (chunkX & 0xFFFF_FFFFL) | ((chunkZ & 0xFFFF_FFFFL) << 32);
    }

    /**
     * Unpacks the chunk x coordinate from a packed {@code long}.
     */
    public static int unpackX(long packedChunkPos) {
        // Casting the low 32 bits back to int restores the sign, so unpackX(pack(-1, 2)) returns
        // -1.
        return (int) (packedChunkPos & 0xFFFF_FFFFL);
    }

    /**
     * Unpacks the chunk z coordinate from a packed {@code long}.
     */
    public static int unpackZ(long packedChunkPos) {
        // The unsigned shift leaves exactly the high 32 bits, and the cast reinterprets them as a
        // signed z.
        return (int) (packedChunkPos >>> 32);
    }

    /**
     * Maps a block coordinate to its chunk coordinate (floor toward negative infinity, so a negative block maps to a negative chunk).
     */
    public static int chunkOf(double blockCoordinate) {
        // Plain int division would truncate toward zero and put block -1 in chunk 0. Math.floor
        // puts -1.0 / 16 = -0.0625 in chunk -1, and block 15.9 in chunk 0.
        return (int) Math.floor(blockCoordinate / BLOCKS_PER_CHUNK);
    }

    /**
     * Aperture-derived tiering policy. {@code marginChunks} widens the footprint; {@code coreRadiusChunks} = the bounded discs around the footprint; {@code minViewDistanceChunks} <= {@code maxViewDistanceChunks} <= {@link #MAX_VIEW_DISTANCE_CHUNKS}.
     *
     * @param fullViewApertureBlocks aperture diagonal at which view distance reaches its max. Must be {@code >= 1}.
     * @param farViewDistanceBlocks  viewer distance at which view distance falls to its floor. Must be {@code >= 1}.
     */
    public record Policy(int marginChunks, int coreRadiusChunks, int minViewDistanceChunks, int maxViewDistanceChunks,
                         double fullViewApertureBlocks, double farViewDistanceBlocks) {
        /**
         * Defaults: one-chunk aperture margin, a one-chunk core disc, a view distance of 1 to 8 chunks, and a 16-block full-view/256-block far reference.
         */
        public static final Policy DEFAULT = new Policy(1, 1, 1, 8, 16.0, 256.0);

        public Policy {
            // Each check mirrors a class ceiling, so a constructed policy can never ask for more
            // than MAX_MARGIN_CHUNKS, MAX_CORE_RADIUS_CHUNKS or MAX_VIEW_DISTANCE_CHUNKS.
            if (marginChunks < 0 || marginChunks > MAX_MARGIN_CHUNKS) {
                throw new IllegalArgumentException("margin chunks out of range: " + marginChunks);
            }
            if (coreRadiusChunks < 0 || coreRadiusChunks > MAX_CORE_RADIUS_CHUNKS) {
                throw new IllegalArgumentException("core radius out of range: " + coreRadiusChunks);
            }
            if (minViewDistanceChunks < 0 || maxViewDistanceChunks < minViewDistanceChunks || maxViewDistanceChunks > MAX_VIEW_DISTANCE_CHUNKS) {
                throw new IllegalArgumentException("view distance range is invalid: " + minViewDistanceChunks + ".." + maxViewDistanceChunks);
            }
            // Both references are divisors in viewDistanceFor and importance, so a value below one
            // would divide by zero or inflate the ratios.
            if (fullViewApertureBlocks < 1 || farViewDistanceBlocks < 1) {
                throw new IllegalArgumentException("policy reference sizes must be at least one");
            }
        }
    }

    /**
     * The portal aperture footprint: the chunk bounding rectangle around the frame's corners, expanded by {@code marginChunks} on every side. A negative margin throws; a margin above {@link #MAX_MARGIN_CHUNKS} is clamped, not thrown. The footprint is at least 1x1 chunk.
     */
    public static Set<Long> apertureChunks(PortalFrame frame, int marginChunks) {
        if (marginChunks < 0) {
            throw new IllegalArgumentException("margin chunks must not be negative: " + marginChunks);
        }
        // An oversized margin is clamped rather than thrown, so the footprint is at most (frame
        // chunk span + 16) chunks on each side.
        int margin = Math.min(marginChunks, MAX_MARGIN_CHUNKS);
        Vec3d[] corners = frame.corners();
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (Vec3d corner : corners) {
            minX = Math.min(minX, corner.x());
            maxX = Math.max(maxX, corner.x());
            minZ = Math.min(minZ, corner.z());
            maxZ = Math.max(maxZ, corner.z());
        }
        // The bounding chunks are inclusive, so even a frame inside one chunk with margin 0 gives
        // a 1x1 footprint. Margin 1 around a single chunk gives 3x3 = 9 chunks.
        int minChunkX = chunkOf(minX) - margin;
        int maxChunkX = chunkOf(maxX) + margin;
        int minChunkZ = chunkOf(minZ) - margin;
        int maxChunkZ = chunkOf(maxZ) + margin;
        Set<Long> chunks = new HashSet<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                chunks.add(pack(chunkX, chunkZ));
            }
        }
        return chunks;
    }

    /**
     * A square of {@code radiusChunks} chunks around a center chunk, clipped to a Euclidean disc. Bounded by {@link #MAX_VIEW_DISTANCE_CHUNKS}; a negative radius returns an empty set.
     */
    public static Set<Long> disc(int centerChunkX, int centerChunkZ, int radiusChunks) {
        Set<Long> chunks = new HashSet<>();
        if (radiusChunks < 0) {
            return chunks;
        }
        // Clamping before squaring bounds the loop to 65x65 cells and keeps radius * radius far
        // from int overflow.
        int radius = Math.min(radiusChunks, MAX_VIEW_DISTANCE_CHUNKS);
        int radiusSquared = radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // The Euclidean test trims the corners of the square. Radius 1 keeps the 5 cells
                // of a plus shape, not all 9.
                if (dx * dx + dz * dz <= radiusSquared) {
                    chunks.add(pack(centerChunkX + dx, centerChunkZ + dz));
                }
            }
        }
        return chunks;
    }

    /**
     * Aperture-derived view distance in chunks at zero viewer distance. Equivalent to {@code viewDistanceFor(frame, policy, 0)}. Bounded to {@code [minViewDistanceChunks, maxViewDistanceChunks]}.
     */
    public static int viewDistanceFor(PortalFrame frame, Policy policy) {
        return viewDistanceFor(frame, policy, 0.0);
    }

    /**
     * Aperture- and distance-derived view distance in chunks. The aperture diagonal saturates at {@code fullViewApertureBlocks} (large gate -> max), and {@code (1 - distance / farViewDistanceBlocks)} falls off with viewer distance so a viewer far from the gate keeps a smaller view. Bounded to {@code [minViewDistanceChunks, maxViewDistanceChunks]}; a negative distance is treated as zero.
     */
    public static int viewDistanceFor(PortalFrame frame, Policy policy, double viewerDistanceBlocks) {
        double diagonal = Math.sqrt(frame.width() * frame.width() + frame.height() * frame.height());
        // A 3x4 frame has diagonal 5. With the default 16-block reference, apertureFactor is
        // 0.3125.
        double apertureFactor = clamp01(diagonal / policy.fullViewApertureBlocks());
        double distance = Math.max(0.0, viewerDistanceBlocks);
        // The factor reaches 0 at farViewDistanceBlocks and stays at 0 beyond it, so distant
        // viewers get the policy minimum.
        double distanceFactor = clamp01(1.0 - distance / policy.farViewDistanceBlocks());
        int span = policy.maxViewDistanceChunks() - policy.minViewDistanceChunks();
        // With the defaults (span 7), a 3x4 frame seen from 128 blocks gives 1 + round(7 * 0.3125
        // * 0.5) = 1 + 1 = 2 chunks.
        int scaled = policy.minViewDistanceChunks() + (int) Math.round(span * apertureFactor * distanceFactor);
        return Math.clamp(scaled, policy.minViewDistanceChunks(), policy.maxViewDistanceChunks());
    }

    /**
     * The full tiered chunk span for one portal aperture at an explicit view distance: the aperture footprint, a small {@link Policy#coreRadiusChunks()} disc around each footprint chunk, and the view disc around the portal center. A {@code viewDistanceChunks} of zero adds only the center chunk beyond the footprint and core.
     */
    public static Set<Long> coverage(PortalFrame frame, Policy policy, int viewDistanceChunks) {
        // A caller's explicit distance is bounded by both the policy maximum and the global
        // ceiling, and negatives become 0.
        int viewDistance = Math.clamp(viewDistanceChunks, 0, Math.min(MAX_VIEW_DISTANCE_CHUNKS, policy.maxViewDistanceChunks()));
        Set<Long> aperture = apertureChunks(frame, policy.marginChunks());
        Set<Long> chunks = new HashSet<>(aperture);
        // A core disc is added around every footprint chunk, so the core widens the footprint by
        // roughly the core radius on each side.
        if (policy.coreRadiusChunks() > 0) {
            for (long chunk : aperture) {
                chunks.addAll(disc(unpackX(chunk), unpackZ(chunk), policy.coreRadiusChunks()));
            }
        }
        Vec3d center = frame.center();
        // At view distance 0 the disc is the single center chunk, which may already lie in the
        // footprint.
        chunks.addAll(disc(chunkOf(center.x()), chunkOf(center.z()), viewDistance));
        return chunks;
    }

    /**
     * The full tiered chunk span with the view distance derived from the aperture and viewer distance. Equivalent to {@code coverage(frame, policy, viewDistanceFor(frame, policy, viewerDistanceBlocks))}.
     */
    public static Set<Long> coverage(PortalFrame frame, Policy policy, double viewerDistanceBlocks) {
        return coverage(frame, policy, viewDistanceFor(frame, policy, viewerDistanceBlocks));
    }

    private static double clamp01(double value) {
        return Math.clamp(value, 0.0, 1.0);
    }
}
