package com.melnevex.portals.portal.plane;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Redstone wire power across doorways. A wire next to an open aperture cell is fed by the wire on
 * the far side, whose power is found by searching its own network; results are remembered for the
 * rest of the tick.
 */
public final class PlaneWires {
	/** Wires visited per search before giving up and taking what was found. */
	static final int MAX_VISITS = 512;

	/** Per dimension, per tick: wire position to the power its search found. */
	private static final Map<ResourceKey<Level>, Long2IntOpenHashMap> REMEMBERED = new HashMap<>();

	private PlaneWires() {
	}

	/** A tick boundary: nothing remembered this tick is kept for the next. */
	public static void newTick() {
		// Remembered power is only valid within one tick, so it is all dropped here.
		REMEMBERED.clear();
	}

	/**
	 * The strongest signal a wire at {@code pos} receives from wires across neighbouring open
	 * aperture cells: each far wire's power less one, never below zero.
	 */
	public static int incoming(Level level, BlockPos pos) {
		// Margin 1 allows a wire beside the aperture; inside a crossed read nothing is fed, which
		// stops mutual recursion.
		if (!(level instanceof ServerLevel server) || !PortalPlane.near(server, pos, 1) || PortalPlane.crossing()) return 0;

		int best = 0;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			BlockPos read = pos.relative(direction);
			// Only a side that is an open aperture cell leads across.
			if (!PortalPlane.near(server, read, 0) || !PortalPlane.open(server, read)) continue;

			PortalPlane.Crossing crossing = PortalPlane.resolve(server, pos, direction);
			// Only redstone wire on the far side gives power here.
			if (crossing == null || !crossing.level().getBlockState(crossing.pos()).is(Blocks.REDSTONE_WIRE)) continue;

			// Minus one for the step across; a far power of 0 gives -1, which the clamp below
			// raises to 0.
			best = Math.max(best, realPower(crossing.level(), crossing.pos()) - 1);
		}
		return Math.max(0, best);
	}

	/**
	 * What a block at {@code pos} sees at {@code read} when that is an open aperture cell next to
	 * it: the state across the doorway, turned back into this side's frame. Otherwise {@code seen}.
	 */
	public static BlockState neighbour(BlockGetter level, BlockPos pos, Direction direction, BlockPos read, BlockState seen) {
		// read must be the direct neighbour toward direction; any other read is passed through
		// unchanged.
		if (!(level instanceof ServerLevel server) || !PortalPlane.near(server, read, 0) || !read.equals(pos.relative(direction)) || PortalPlane.crossing() || !PortalPlane.open(server, read)) {
			return seen;
		}

		PortalPlane.Crossing crossing = PortalPlane.resolve(server, pos, direction);
		if (crossing == null) return seen;

		BlockState far = crossing.level().getBlockState(crossing.pos());
		// The inverse turn puts the far state into this side's frame.
		return crossing.turn().inverse().rotateOrKeep(far);
	}

	/** The power of the wire at {@code pos}, found by searching its network. See {@link #incoming}. */
	public static int realPower(ServerLevel level, BlockPos pos) {
		Long2IntOpenHashMap remembered = REMEMBERED.computeIfAbsent(level.dimension(), k -> {
			Long2IntOpenHashMap map = new Long2IntOpenHashMap();
			// -1 marks "not searched", since every real power is 0 to 15.
			map.defaultReturnValue(-1);
			return map;
		});

		int known = remembered.get(pos.asLong());
		// Later reads in the same tick reuse the first result, even if wires have changed since.
		if (known >= 0) return known;

		// The search runs as a crossed read, so the hooks it triggers are not sent back across.
		int power = PortalPlane.crossed((IntSupplier) () -> search(level, pos));
		remembered.put(pos.asLong(), power);
		return power;
	}

	private static int search(ServerLevel level, BlockPos start) {
		// Breadth-first over connected wire, keeping the best signal less the distance walked to it.
		RedstoneWireBlock wire = (RedstoneWireBlock) (Object) Blocks.REDSTONE_WIRE;
		Long2IntOpenHashMap distance = new Long2IntOpenHashMap();
		distance.defaultReturnValue(-1);
		LongArrayFIFOQueue queue = new LongArrayFIFOQueue();

		distance.put(start.asLong(), 0);
		queue.enqueue(start.asLong());
		int best = 0;
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

		// The cap is on positions discovered, not dequeued, so the search stops once the map
		// exceeds MAX_VISITS.
		while (!queue.isEmpty() && distance.size() <= MAX_VISITS) {
			long key = queue.dequeueLong();
			int walked = distance.get(key);
			// Nothing reachable from here can beat what is already known.
			if (15 - walked <= best) continue;
			BlockPos pos = BlockPos.of(key);

			best = Math.max(best, wire.getBlockSignal(level, pos) - walked);
			// At 15 no better value exists, and past 15 steps every further wire would give 0 or
			// less.
			if (best >= 15 || walked >= 15) continue;

			BlockPos above = pos.above();
			boolean coveredAbove = level.getBlockState(above).isRedstoneConductor(level, above);

			for (Direction direction : Direction.Plane.HORIZONTAL) {
				BlockPos side = pos.relative(direction);
				// An open aperture cell is not walked through, so the search stays on this side of
				// the doorway.
				if (!level.isLoaded(side) || PortalPlane.open(level, side)) continue;

				BlockState sideState = level.getBlockState(side);
				// A wire beside connects directly; past a conductor it connects one block up unless
				// this wire is covered, and past anything else one block down.
				visit(level, side, sideState, walked + 1, distance, queue);
				if (sideState.isRedstoneConductor(level, side)) {
					if (!coveredAbove) {
						BlockPos up = mutable.setWithOffset(side, Direction.UP).immutable();
						visit(level, up, level.getBlockState(up), walked + 1, distance, queue);
					}
				} else {
					BlockPos down = mutable.setWithOffset(side, Direction.DOWN).immutable();
					visit(level, down, level.getBlockState(down), walked + 1, distance, queue);
				}
			}
		}

		// Clamped to redstone's range of 0 to 15.
		return Math.max(0, Math.min(15, best));
	}

	private static void visit(ServerLevel level, BlockPos pos, BlockState state, int walked, Long2IntOpenHashMap distance, LongArrayFIFOQueue queue) {
		// The first visit is kept; breadth-first order makes it the shortest distance.
		if (!state.is(Blocks.REDSTONE_WIRE) || distance.containsKey(pos.asLong())) return;
		distance.put(pos.asLong(), walked);
		queue.enqueue(pos.asLong());
	}
}
