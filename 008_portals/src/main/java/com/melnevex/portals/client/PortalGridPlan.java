package com.melnevex.portals.client;

import java.util.BitSet;
import java.util.function.IntFunction;
import java.util.function.LongFunction;
import java.util.function.ToIntFunction;

import net.minecraft.core.SectionPos;

/**
 * Decides which grid cell keeps which section slot when the grid re-centres.
 *
 * <p>The grid wraps around: a slot stands for the section at {@code origin + mod(slot - origin, size)}
 * on each horizontal axis, with {@code origin = centre - radius}.
 */
public final class PortalGridPlan {
	private PortalGridPlan() {
	}

	/** The packed section position that {@code slot} stands for under {@code shape}. */
	public static long placeOf(int slot, PortalViewShape shape, int centerX, int centerZ) {
		int size = shape.width();
		int height = shape.height();
		// Slots run x fastest, then y, then z: slot = x + size·(y + height·z).
		int gridX = slot % size;
		int gridY = slot / size % height;
		int gridZ = slot / (size * height);
		int lowestX = centerX - shape.radius();
		int lowestZ = centerZ - shape.radius();
		// floorMod keeps each wrapped offset in 0..size-1 even when the index is below origin.
		// With size 5 and centre 10, radius 2: origin is 8, and slot x 0 stands for 8 +
		// floorMod(-8, 5) = 10.
		return SectionPos.asLong(
			lowestX + Math.floorMod(gridX - lowestX, size),
			shape.minSectionY() + gridY,
			lowestZ + Math.floorMod(gridZ - lowestZ, size));
	}

	/**
	 * Per slot, the value reused there (or {@code null}) and, for empty slots, the fresh id to use;
	 * {@code kept} counts the reused values.
	 */
	public record Plan<T>(T[] reused, int[] freshIds, int kept) {
		public int fresh() {
			return this.reused.length - this.kept;
		}
	}

	/**
	 * Keeps each existing value in the slot whose place it already stands for, as long as its id is
	 * valid and not yet taken; the remaining slots get the lowest free ids.
	 */
	public static <T> Plan<T> plan(PortalViewShape shape, int centerX, int centerZ,
		LongFunction<T> existing, ToIntFunction<T> idOf, IntFunction<T[]> array) {
		// The id range is 0..sections-1, so every slot gets exactly one id.
		int size = shape.sections();
		T[] reused = array.apply(size);
		BitSet taken = new BitSet(size);
		int kept = 0;
		for (int slot = 0; slot < size; slot++) {
			T value = existing.apply(PortalGridPlan.placeOf(slot, shape, centerX, centerZ));
			if (value == null) {
				continue;
			}
			int id = idOf.applyAsInt(value);
			// Ids out of range or seen twice are not kept; that slot gets a fresh id and the value
			// is left out of the plan.
			if (id < 0 || id >= size || taken.get(id)) {
				continue;
			}
			taken.set(id);
			reused[slot] = value;
			kept++;
		}
		// Fresh ids are handed out only after every kept id is marked, so a fresh id never clashes
		// with a reused one.
		int[] freshIds = new int[size];
		int next = 0;
		for (int slot = 0; slot < size; slot++) {
			if (reused[slot] == null) {
				// The search resumes from the last id given, because every id below it is already
				// taken.
				next = taken.nextClearBit(next);
				freshIds[slot] = next;
				taken.set(next);
			}
		}
		return new Plan<>(reused, freshIds, kept);
	}
}
