package com.melnevex.tech.machine.steel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The hearth's body, as a list of offsets from the controller.
 *
 * <p>The body is a 3x3x3 block standing behind the hearth, with the hearth itself in the middle of
 * its bottom front row. The centre column is the shaft; every other cell is brick. Steps 0-2 are
 * the brick layers from the bottom up, step 3 is the shaft.
 */
public final class BlastFurnaceStructure {
    /**
     * Three brick layers plus the shaft; the 0b1111 mask in check depends on this being 4.
     */
    public static final int STEPS = 4;
    /** The step the shaft cells count toward. */
    public static final int SHAFT_STEP = 3;
    /** Brick cells in the body. */
    public static final int BRICKS = 23;

    public enum Part { BRICK, SHAFT }

    /** A cell of the body. */
    public record Spot(BlockPos offset, Part part, int step) {}

    private BlastFurnaceStructure() {}

    /** Every cell of the body other than the hearth itself. */
    public static List<Spot> spots(Direction facing) {
        Direction back = facing.getOpposite();
        Direction right = facing.getClockWise();
        // The body's centre column stands one block behind the hearth.
        BlockPos centre = BlockPos.ZERO.relative(back);
        List<Spot> out = new ArrayList<>();
        for (int y = 0; y < STEPS - 1; y++) {
            for (int across = -1; across <= 1; across++) {
                for (int deep = -1; deep <= 1; deep++) {
                    BlockPos at = centre.above(y).relative(right, across).relative(facing, deep);
                    // The front-centre cell of the bottom layer is the hearth itself.
                    if (at.equals(BlockPos.ZERO)) continue;
                    boolean shaft = across == 0 && deep == 0;
                    // Shaft cells report step 3 whatever their height, so brick steps 0-2 cover
                    // bricks only.
                    out.add(new Spot(at, shaft ? Part.SHAFT : Part.BRICK, shaft ? SHAFT_STEP : y));
                }
            }
        }
        return out;
    }

    /** A bit per finished step, and the positions that hold the wrong part. */
    public record Check(int doneBits, List<BlockPos> missing) {
        public boolean formed() { return missing.isEmpty(); }
        public boolean done(int step) { return (doneBits & (1 << step)) != 0; }
    }

    public static Check check(BlockPos hearth, Direction facing, Function<BlockPos, Part> part) {
        int bad = 0;
        List<BlockPos> missing = new ArrayList<>();
        for (Spot spot : spots(facing)) {
            BlockPos at = hearth.offset(spot.offset());
            if (part.apply(at) != spot.part()) {
                // For example a wrong brick at height 1 sets bit 1, giving bad 0b0010 and done
                // 0b1101.
                bad |= 1 << spot.step();
                missing.add(at);
            }
        }
        // A step is done when none of its cells is wrong.
        int done = (~bad) & 0b1111;
        // An immutable copy, so callers cannot change the result.
        return new Check(done, List.copyOf(missing));
    }
}
