package com.melnevex.portals.lighting;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Which block on the far side of a doorway each mouth cell of its near side lights. A mouth is
 * the block just in front of the aperture; light standing there passes through the opening and
 * comes out in front of the partner doorway, at the mirrored spot.
 */
final class PortalLightGeometry {

    /** A block in front of the source aperture and the block in front of the destination it lights. */
    record MouthPair(BlockPos source, BlockPos destination) {}

    private PortalLightGeometry() {
    }

    /**
     * One pair per block-sized cell of the source aperture, at most {@code limit} of them, with
     * duplicates (two cells in one block) dropped.
     */
    static List<MouthPair> mouthPairs(PortalFrame source, PortalFrame destination, int limit) {
        // Returns before the transform is built, so a zero or negative limit costs nothing.
        if (limit <= 0) {
            return List.of();
        }
        PortalTransform transform = PortalTransform.between(source, destination);
        // The small epsilon stops rounding noise from adding a cell: a width of 2.0000001 gives 2
        // cells, not 3. A width of 0.3 or 0 still gives one cell.
        int across = Math.max(1, (int) Math.ceil(source.width() - 1.0e-6));
        int tall = Math.max(1, (int) Math.ceil(source.height() - 1.0e-6));
        // Record equality drops repeated pairs while keeping their order, so the limit counts
        // distinct pairs.
        Set<MouthPair> pairs = new LinkedHashSet<>();
        for (int j = 0; j < tall && pairs.size() < limit; j++) {
            for (int i = 0; i < across && pairs.size() < limit; i++) {
                // Cell centres on the aperture: with 2 cells across, u is 0.25 and 0.75.
                double u = (i + 0.5) / across;
                double v = (j + 0.5) / tall;
                // Half a block in front of the source is the mouth; half a block behind it is the
                // point that, carried through, lands half a block in front of the destination.
                BlockPos mouth = block(source.pointOf(u, v, 0.5));
                BlockPos lit = block(transform.mapPosition(source.pointOf(u, v, -0.5)));
                pairs.add(new MouthPair(mouth, lit));
            }
        }
        return new ArrayList<>(pairs);
    }

    private static BlockPos block(Vec3d point) {
        // Floors each coordinate to find the block that contains the point.
        return BlockPos.containing(point.x(), point.y(), point.z());
    }
}
