package com.melnevex.tech.reality;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The shape of a gate, as pure data: which cells are frame, which are port, measured from
 * the heart. The shape a player builds and the shape the heart checks come from one place.
 */
public final class GatewayGeometry {

    /** The port is this many blocks wide. */
    public static final int OPENING_W = 3;
    /** And this many tall. */
    public static final int OPENING_H = 3;

    /** Half-width: the frame spans heart column -HALF..+HALF. */
    public static final int HALF = 2;
    /** The frame's top row, relative to the heart. */
    public static final int TOP = 4;

    private GatewayGeometry() {}

    /**
     * Whether the cell at {@code lateral} blocks to the right of the heart and {@code up}
     * above it is part of the arch. The heart's own cell is not.
     *
     * The corners are shared by the sides and the top; they are still frame.
     */
    static boolean isFrame(int lateral, int up) {
        // The heart sits in the middle of the bottom row, and every other cell in that row is
        // frame.
        if (lateral == 0 && up == 0) {
            return false;
        }
        // Sides run the full height. The top runs the full width. The bottom corners are part
        // of the side. So the frame is: anything at a side column, or anything at either rung.
        return Math.abs(lateral) == HALF || up == 0 || up == TOP;
    }

    /** Every frame cell, for a gate whose heart faces {@code facing}. Stable order, by height then side. */
    public static List<BlockPos> frame(BlockPos gate, Direction facing) {
        Direction across = facing.getClockWise();
        List<BlockPos> out = new ArrayList<>();
        for (int up = 0; up <= TOP; up++) {
            for (int lateral = -HALF; lateral <= HALF; lateral++) {
                if (isFrame(lateral, up)) {
                    out.add(gate.relative(across, lateral).above(up));
                }
            }
        }
        return out;
    }

    /** Every port cell: what gets opened and closed on the heart's say-so. */
    public static List<BlockPos> opening(BlockPos gate, Direction facing) {
        Direction across = facing.getClockWise();
        List<BlockPos> out = new ArrayList<>();
        for (int up = 1; up < 1 + OPENING_H; up++) {
            // With OPENING_W = 3 this runs from -1 up to but not including 2, so lateral takes the
            // values -1, 0 and 1, centred on the heart.
            for (int lateral = -((OPENING_W - 1) / 2); lateral < (OPENING_W + 1) / 2; lateral++) {
                out.add(gate.relative(across, lateral).above(up));
            }
        }
        return out;
    }

    /** Where the world maker should bind the port: the bottom of the opening. */
    public static BlockPos openingBottom(BlockPos gate) {
        return gate.above();
    }

    /**
     * Every gate position whose frame could contain {@code cell}: used to find the heart that
     * owns a frame block that was just removed, without trusting any cached index. The frame
     * is a tiny grid, so this tries each interpretation of the cell and lets the caller check
     * the result is actually a heart.
     */
    public static List<BlockPos> gatesFor(BlockPos cell, net.minecraft.core.Direction.Axis normal) {
        // The frame sits across the arch's plane, so its lateral direction is the other
        // horizontal axis. Which sign depends on the facing, which the caller resolves by
        // checking each candidate for a real heart.
        Direction across = normal == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        List<BlockPos> out = new ArrayList<>();
        for (int up = 0; up <= TOP; up++) {
            for (int lateral = -HALF; lateral <= HALF; lateral++) {
                if (isFrame(lateral, up)) {
                    // Reverses frame(): it steps back by the offset a cell would have from its
                    // heart.
                    out.add(cell.relative(across, -lateral).below(up));
                }
            }
        }
        return out;
    }
}
