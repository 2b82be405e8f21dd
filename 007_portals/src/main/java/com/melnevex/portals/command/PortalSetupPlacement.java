/*
 * Integer geometry for setting up a portal for the first time. It yields source positions along
 * the player's look, a block volume to clear around the doorway and a floor footprint under it. It
 * also gives a fixed destination point with a square platform beneath it. Each method returns an
 * unmodifiable collection, and a null argument or a vertical direction throws
 * IllegalArgumentException.
 */
package com.melnevex.portals.command;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/// Deterministic doorway and arrival geometry for first activation.
///
/// All measurements are integer block coordinates.
final class PortalSetupPlacement {
    static final int PORTAL_WIDTH = 2;
    /**
     * The height sets how many blocks each column of the clearance volume spans.
     */
    static final int PORTAL_HEIGHT = 3;

    /**
     * A radius of 8 makes the destination platform 17 by 17, which is 289 cells.
     */
    static final int PLATFORM_RADIUS = 8;
    static final int DESTINATION_Y = 80;

    /**
     * Candidates run from 2 to 8 blocks ahead inclusive, which gives seven positions.
     */
    private static final int FIRST_SOURCE_DISTANCE = 2;
    private static final int LAST_SOURCE_DISTANCE = 8;

    private PortalSetupPlacement() {
    }

    /// Source candidates in front of the player, ordered nearest first.
    static List<BlockPos> sourceCandidates(final BlockPos playerFeet, final Direction look) {
        // UP and DOWN fail the horizontal-axis test, so a player looking straight up or down
        // cannot produce candidates.
        if (playerFeet == null || look == null || !look.getAxis().isHorizontal()) {
            throw new IllegalArgumentException("portal setup needs player feet and a horizontal look direction");
        }
        final List<BlockPos> candidates = new ArrayList<>();
        for (int distance = FIRST_SOURCE_DISTANCE; distance <= LAST_SOURCE_DISTANCE; distance++) {
            candidates.add(playerFeet.relative(look, distance));
        }
        return List.copyOf(candidates);
    }

    /// A three-by-three block area around the doorway, portal height tall.
    static Set<BlockPos> clearanceCells(final BlockPos bottomCenter, final Direction facing) {
        if (bottomCenter == null || facing == null || !facing.getAxis().isHorizontal()) {
            throw new IllegalArgumentException("portal clearance needs a horizontal facing");
        }
        // The clockwise turn gives the sideways axis; for example, facing north makes across point
        // east.
        final Direction across = facing.getClockWise();
        final Set<BlockPos> result = new LinkedHashSet<>();
        // Three lateral by three depth offsets by PORTAL_HEIGHT levels gives 27 cells, starting at
        // the bottom centre's own y.
        for (int lateral = -1; lateral <= 1; lateral++) {
            for (int depth = -1; depth <= 1; depth++) {
                final BlockPos column = bottomCenter.relative(across, lateral).relative(facing, depth);
                for (int y = 0; y < PORTAL_HEIGHT; y++) {
                    result.add(column.above(y));
                }
            }
        }
        // Set.copyOf returns a set with unspecified iteration order, so the LinkedHashSet order is
        // not kept.
        return Set.copyOf(result);
    }

    /// A three-by-three footprint one block below the doorway.
    static Set<BlockPos> approachFloorCells(final BlockPos bottomCenter, final Direction facing) {
        if (bottomCenter == null || facing == null || !facing.getAxis().isHorizontal()) {
            throw new IllegalArgumentException("portal floor needs a horizontal facing");
        }
        final Direction across = facing.getClockWise();
        final Set<BlockPos> result = new LinkedHashSet<>();
        for (int lateral = -1; lateral <= 1; lateral++) {
            for (int depth = -1; depth <= 1; depth++) {
                // Nine cells at one block below the bottom centre, centred on it in both
                // horizontal directions.
                result.add(bottomCenter.relative(across, lateral).relative(facing, depth).below());
            }
        }
        return Set.copyOf(result);
    }

    static BlockPos destinationBottomCenter() {
        // The destination is always the same point, (0, 80, 0), in whatever level it is used for.
        return new BlockPos(0, DESTINATION_Y, 0);
    }

    /// The floor layer one block below the destination, within the platform radius.
    static Set<BlockPos> destinationPlatformCells() {
        final Set<BlockPos> result = new LinkedHashSet<>();
        for (int x = -PLATFORM_RADIUS; x <= PLATFORM_RADIUS; x++) {
            for (int z = -PLATFORM_RADIUS; z <= PLATFORM_RADIUS; z++) {
                // Every platform cell sits at y 79, directly under the destination's bottom
                // centre.
                result.add(new BlockPos(x, DESTINATION_Y - 1, z));
            }
        }
        return Set.copyOf(result);
    }
}
