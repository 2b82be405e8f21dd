package com.melnevex.portals.portal.plane;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The entry points that pass block updates across a doorway. Each first asks whether a doorway is
 * near at all, and whether this update is not itself caused by a crossed read; only then is a job
 * queued for the other side.
 */
public final class PlaneUpdates {
	private PlaneUpdates() {
	}

	/** {@code pos} got a neighbour update from {@code source}; queues it for the block across the doorway in front of it. */
	public static void neighbourChanged(Level level, BlockPos pos, Block source) {
		// Cheap checks first; the crossing() test stops updates caused by a crossed read from
		// bouncing back across.
		if (!(level instanceof ServerLevel server) || !PortalPlane.near(server, pos, 0) || PortalPlane.crossing()) return;

		PortalPlane.Crossing crossing = PortalPlane.fromFront(server, pos);
		if (crossing != null) {
			// The position is made immutable because the queued job outlives this call.
			PlaneQueue.Neighbour queued = new PlaneQueue.Neighbour(crossing.level().dimension(), crossing.pos().immutable(), source);
			PlaneQueue.add(queued.key(), queued);
		}
	}

	/** Everything around {@code pos} was notified; queues the notice for the neighbours across the doorway. */
	public static void neighboursOfChanged(Level level, BlockPos pos, Block source, @Nullable Direction skip) {
		if (!(level instanceof ServerLevel server) || !PortalPlane.near(server, pos, 0) || PortalPlane.crossing()) return;

		// With a skipped side, the crossing is taken from the neighbour on that side stepping back in.
		PortalPlane.Crossing crossing = skip != null ? PortalPlane.resolve(server, pos.relative(skip), skip.getOpposite()) : PortalPlane.fromFront(server, pos);
		if (crossing == null) return;

		PlaneQueue.Around queued = new PlaneQueue.Around(crossing.level().dimension(), crossing.pos().immutable(), source, crossing.back());
		PlaneQueue.add(queued.key(), queued);
	}

	/**
	 * The neighbour of {@code pos} towards {@code directionToNeighbour} changed shape. Its state is
	 * turned and queued as a shape update for the block across the doorway.
	 */
	public static void shapeChanged(LevelReader level, BlockPos pos, Direction directionToNeighbour, BlockPos neighbourPos, BlockState neighbourState) {
		// Only positions right on a doorway, margin 0, can pass shape changes.
		if (!(level instanceof ServerLevel server) || !PortalPlane.near(server, pos, 0) || PortalPlane.crossing()) return;
		// Only an open aperture cell passes shape changes across.
		if (!PortalPlane.open(server, pos)) return;

		// Resolved from the neighbour stepping back toward pos, so the target is the block across
		// the doorway from that neighbour.
		PortalPlane.Crossing crossing = PortalPlane.resolve(server, neighbourPos, directionToNeighbour.getOpposite());
		if (crossing == null) return;

		// The neighbour state is put into the far side's frame; anything unturnable goes unchanged
		// rather than being dropped.
		BlockState written = crossing.turn().rotateOrKeep(neighbourState);
		PlaneQueue.Shape queued = new PlaneQueue.Shape(crossing.level().dimension(), crossing.pos().immutable(), crossing.back(), crossing.opening().immutable(), written);
		PlaneQueue.add(queued.key(), queued);
	}

	/** The output of {@code pos} changed; queues it for every block it reaches across a doorway. */
	public static void outputChanged(Level level, BlockPos pos, Block source) {
		// Margin 1, because the block that emits may sit next to the doorway instead of in it.
		if (!(level instanceof ServerLevel server) || !PortalPlane.near(server, pos, 1) || PortalPlane.crossing()) return;

		// Each of the six sides may lead through a doorway, and each gets its own job.
		for (Direction direction : Direction.values()) {
			PortalPlane.Crossing crossing = PortalPlane.resolve(server, pos, direction);
			if (crossing == null) continue;

			PlaneQueue.Output queued = new PlaneQueue.Output(crossing.level().dimension(), crossing.pos().immutable(), crossing.direction(), crossing.opening().immutable(), source);
			PlaneQueue.add(queued.key(), queued);
		}
	}
}
