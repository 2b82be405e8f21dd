package com.melnevex.portals.portal.plane;

import com.melnevex.portals.mixin.plane.FlowingFluidAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Fluid across the plane.
 *
 * Spreading into an open plane cell is queued as a job that places the fluid
 * on the far side; the fluid state of cells beside the plane also takes the
 * fluid on the far side into account.
 */
public final class PlaneFluids {

    /** The searcher's no-downhill sentinel. */
    public static final int NO_SLOPE = 1000;

    private PlaneFluids() {}

    /** {@code true} when {@code pos} is an open portal plane cell. */
    public static boolean inPlane(LevelReader level, BlockPos pos) {
        // Non-server readers never count as plane cells, so client-side fluid logic stays vanilla.
        return level instanceof ServerLevel sl
                && PortalPlane.near(sl, pos, 0) && PortalPlane.open(sl, pos);
    }

    /**
     * The spread decision for fluid spreading toward {@code pos} across the
     * portal plane.
     *
     * @return {@code true} when THIS call handled the spread.
     */
    public static boolean spreadInto(LevelAccessor level, BlockPos pos, Direction direction, FluidState target) {
        // An empty target has nothing to carry across, so vanilla spreading is left to decide.
        if (!(level instanceof ServerLevel self) || target.isEmpty()) return false;
        if (!PortalPlane.near(self, pos, 0)) return false;
        if (!PortalPlane.open(self, pos)) return false;

        PortalPlane.Crossing across = PortalPlane.arriving(self, pos, direction);
        if (across == null) {
            // No destination: an inert face swallows the spread.
            return PortalPlane.inert(self, pos);
        }
        // Only flowing fluids can be queued; any other fluid is swallowed or refused exactly as a
        // doorway with no destination would be.
        if (!(target.getType() instanceof net.minecraft.world.level.material.FlowingFluid)) return PortalPlane.inert(self, pos);

        // Only value fields go into the job, and the position is made immutable, so the job can
        // run later in the tick without touching a mutable cursor.
        Arrive job = new Arrive(across.level().dimension(), across.pos().immutable(), across.direction(), target.getType());
        // Jobs are keyed by dimension and cell, so repeated spreads into one far cell within a
        // tick collapse into a single job.
        PlaneQueue.add(job.key(), job);
        return true;
    }

    /**
     * The fluid state to use for {@code pos} when it borders open portal plane.
     * Searches the four horizontal neighbours and the one above for the highest
     * same-fluid state passing this cell's wall, lowers it by the fluid's
     * drop-off (the {@link com.melnevex.portals.mixin.plane.FlowingFluidAccess}
     * {@code melnevex$getDropOff} reader), and adopts it when that beats
     * {@code own}. Fluid above yields a full falling state.
     */
    public static FluidState withPlane(net.minecraft.world.level.material.FlowingFluid self, Level level,
                                       BlockPos pos, BlockState state, FluidState own) {
        // The margin of 1 admits cells that border a plane cell as well as cells inside one.
        if (!(level instanceof ServerLevel sl) || !PortalPlane.near(sl, pos, 1)) return own;
        if (PortalPlane.crossing()) return own;
        // Source blocks keep their own state; a neighbour across the plane never lowers or
        // replaces them.
        if (!own.isEmpty() && own.isSource()) return own; // sources are sturdy

        int best = 0;
        boolean fluidAbove = false;
        for (Direction neighbor : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP}) {
            BlockPos np = pos.relative(neighbor);
            if (!PortalPlane.near(sl, np, 0) || !PortalPlane.open(sl, np)) continue;
            PortalPlane.Crossing c = PortalPlane.resolve(sl, pos, neighbor);
            if (c == null) continue;
            FluidState nb = c.level().getFluidState(c.pos());
            // Only the same fluid feeds this cell; a different fluid across the plane is ignored.
            if (nb.isEmpty() || !nb.getType().isSame(self)) continue;
            if (!FlowingFluidAccess.melnevex$canPassThroughWall(neighbor, level, pos, state, np, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState())) continue;

            if (neighbor == Direction.UP) {
                fluidAbove = true;
            } else {
                best = Math.max(best, nb.getAmount());
            }
        }

        if (fluidAbove) {
            // Fluid above the doorway pours through as a full falling column.
            return self.getFlowing(8, true);
        }
        // A best of 0 means no neighbour across the plane fed this cell.
        if (best == 0) return own;
        // For example, a best of 7 with a drop-off of 1 gives 6, which is adopted only if this
        // cell holds less than 6.
        int propagated = best - ((FlowingFluidAccess) self).melnevex$getDropOff(level);
        int ownAmount = own.isEmpty() ? 0 : own.getAmount();
        if (propagated > ownAmount && propagated > 0) return self.getFlowing(propagated, false);
        return own;
    }

    // ---- the fluid job ----------------------------------------------------

    public record Arrive(ResourceKey<Level> dimension, BlockPos pos, Direction direction, Fluid fluid) implements PlaneQueue.Job {

        @Override
        public void run(MinecraftServer server) {
            // Loaded returns null for an unloaded target, and the job is then dropped without
            // forcing a chunk to load.
            ServerLevel level = PlaneQueue.loaded(server, dimension, pos);
            if (level == null || !(fluid instanceof net.minecraft.world.level.material.FlowingFluid self)) return;

            BlockState state = level.getBlockState(pos);
            FluidState existing = state.getFluidState();
            // Fluid of the same kind is never overwritten; a flowing cell only gets a fresh tick
            // so it recomputes its own level.
            if (existing.getType().isSame(self)) {
                // Already the same fluid: only reschedule its next tick.
                if (!existing.isSource()) {
                    level.scheduleTick(pos, existing.getType(), self.getTickDelay(level));
                }
                return;
            }

            if (!existing.isEmpty() && existing.isSource()) return; // washes nothing out

            // The new level comes from the far cell's own neighbours, so the fluid arrives at the
            // height the far side supports.
            FluidState target = ((FlowingFluidAccess) self).melnevex$getNewLiquid(level, pos, state);
            if (target.isEmpty() || !target.getType().isSame(self)) return;

            if (!FlowingFluidAccess.melnevex$canHoldAnyFluid(state)) return;
            if (!FlowingFluidAccess.melnevex$canHoldSpecificFluid(level, pos, state, target.getType())) return;
            if (!existing.canBeReplacedWith(level, pos, target.getType(), direction)) return;

            // The wall check runs from the cell behind the arrival point, which is treated as air
            // standing in for the plane opening.
            BlockPos hole = pos.relative(direction.getOpposite());
            if (!FlowingFluidAccess.melnevex$canPassThroughWall(direction, level, hole, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), pos, state)) return;

            ((FlowingFluidAccess) self).melnevex$spreadTo(level, pos, state, direction, target);
        }

        public Object key() {
            // The trailing null leaves room for a key part that fluid jobs do not use.
            return new PlaneQueue.Key("fluid", dimension, pos.asLong(), null);
        }
    }
}
