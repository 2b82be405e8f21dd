/*
 * Reroutes redstone reads at positions in open doorways to the matching position on the other
 * side, or returns VANILLA so the game's own reading stands. Each read first checks for a server
 * level and an open doorway. It returns 0 while PortalPlane.crossing() reports true, then resolves
 * the far side and wraps the far read in PortalPlane.crossed. Any other return value replaces the
 * normal reading.
 */
package com.melnevex.portals.portal.plane;

import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Redstone signal reads that pass through open doorways. Each method returns
 * {@link #VANILLA} when the normal reading should be used instead.
 */
public final class PlaneSignals {

    /**
     * Lies outside the 0 to 15 signal range, so it cannot be mistaken for a real strength.
     */
    public static final int VANILLA = -1;

    private PlaneSignals() {
    }

    public static int signal(BlockGetter level, BlockState state, BlockPos pos, Direction direction, boolean direct) {
        if (!(level instanceof ServerLevel near) || pos == null || direction == null) {
            return VANILLA;
        }

        // Outside an open doorway, inert positions read 0 and others read normally.
        if (!PortalPlane.near(near, pos, 0)) {
            return PortalPlane.inert(near, pos) ? 0 : VANILLA;
        }

        if (!PortalPlane.open(near, pos)) {
            return PortalPlane.inert(near, pos) ? 0 : VANILLA;
        }

        if (PortalPlane.crossing()) {
            return 0;
        }

        // An open doorway with no far side passes no signal, rather than falling back to the
        // normal read.
        PortalPlane.Crossing crossing = PortalPlane.arriving(near, pos, direction);
        if (crossing == null) {
            return 0;
        }

        ServerLevel far = crossing.level();
        // direct selects the strong signal only; otherwise the full signal at the far position is
        // read.
        return PortalPlane.crossed((IntSupplier) () -> direct
                ? far.getDirectSignal(crossing.pos(), crossing.direction())
                : far.getSignal(crossing.pos(), crossing.direction()));
    }

    /**
     * Only server levels can report an inert conductor.
     */
    public static boolean inertConductor(BlockGetter level, BlockPos pos) {
        return level instanceof ServerLevel && PortalPlane.inert(level, pos);
    }

    /**
     * The control input of a diode reads through an open doorway as well.
     */
    public static int controlInput(Level level, BlockPos pos, Direction direction, boolean onlyDiodes) {
        // Unlike signal, no inert check applies here; anything outside an open doorway reads
        // normally.
        if (!(level instanceof ServerLevel near) || !PortalPlane.near(near, pos, 0) || !PortalPlane.open(near, pos)) {
            return VANILLA;
        }

        if (PortalPlane.crossing()) {
            return 0;
        }

        PortalPlane.Crossing crossing = PortalPlane.arriving(near, pos, direction);
        if (crossing == null) {
            return 0;
        }

        return PortalPlane.crossed((IntSupplier) () -> crossing.level().getControlInputSignal(
                crossing.pos(),
                crossing.direction(),
                onlyDiodes
        ));
    }

    /**
     * A comparator facing an open doorway reads the block on the other side;
     * like vanilla, a conductor there with no analog output of its own is read
     * through to the block past it.
     */
    public static int comparatorInput(Level level, BlockPos pos, Direction facing, int signal) {
        if (!(level instanceof ServerLevel near)) {
            return VANILLA;
        }

        BlockPos at = pos.relative(facing);
        // The doorway must be the block in front of the comparator, and the crossing is resolved
        // from the comparator's own position along facing.
        if (!PortalPlane.near(near, at, 0) || !PortalPlane.open(near, at) || PortalPlane.crossing()) {
            return VANILLA;
        }

        PortalPlane.Crossing crossing = PortalPlane.resolve(near, pos, facing);
        if (crossing == null) {
            return VANILLA;
        }

        ServerLevel far = crossing.level();
        BlockPos target = crossing.pos();
        BlockState state = far.getBlockState(target);
        Direction back = crossing.back();
        if (state.hasAnalogOutputSignal()) {
            return PortalPlane.crossed((IntSupplier) () -> state.getAnalogOutputSignal(far, target, back));
        }
        // As in vanilla, the read goes through a far conductor only when the input signal is below
        // full strength.
        if (signal < 15 && state.isRedstoneConductor(far, target)) {
            BlockPos past = target.relative(crossing.direction());
            if (far.isLoaded(past)) {
                BlockState beyond = far.getBlockState(past);
                if (beyond.hasAnalogOutputSignal()) {
                    return PortalPlane.crossed((IntSupplier) () -> beyond.getAnalogOutputSignal(far, past, back));
                }
            }
        }
        // A far block with no analog output leaves the comparator's normal reading in place.
        return VANILLA;
    }
}
