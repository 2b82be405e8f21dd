package com.melnevex.tech.sim;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Item transfer between two {@link Inventory inventories}. Filters are predicates over item names,
 * and limits come from the inventories themselves through {@link Inventory#canInsert} and
 * {@link Inventory#capacity}.
 */
public final class Transfer {

	private Transfer() {
	}

	/** Told what a move actually carried: the item name and the count inserted. */
	@FunctionalInterface
	public interface Moved {
		void moved(String item, int amount);
	}

	/** Move size from which a {@link Stacker} is used for a {@link Buffer} target. */
	static final int BULK = 256;

	/**
	 * Moves up to {@code amount} items matching {@code filter} from {@code from} into {@code to},
	 * topping off matching stacks before using empty slots. Returns the number of items moved.
	 */
	public static int moveStacking(Inventory from, Inventory to, Predicate<String> filter, int amount) {
		return moveStacking(from, to, filter, amount, null, null);
	}

	/** The dirty bit of one slot; slots past 63 all share the highest bit. */
	public static long bit(int slot) {
		// Slots 63 and above all map to bit 63, so a set top bit means "some slot at 63 or beyond
		// changed", not which one. Slot 64 gives 1L << 63, the same as slot 63.
		return 1L << Math.min(slot, 63);
	}

	/**
	 * {@link #moveStacking}, reporting each insertion to {@code heard} and marking edited slots in
	 * {@code touched}: index 0 collects the source slots, index 1 the target slots.
	 */
	public static int moveStacking(Inventory from, Inventory to, Predicate<String> filter, int amount,
			@Nullable Moved heard, long @Nullable [] touched) {
		// A zero or negative amount moves nothing and leaves both inventories and touched
		// unchanged.
		if (amount <= 0) {
			return 0;
		}
		// Large moves into a buffer index its slots once instead of rescanning per source slot.
		Stacker stacker =
				amount >= BULK && to instanceof Buffer chest && from != to ? new Stacker(chest) : null;
		int moved = 0;
		// The last item the filter rejected and the last item the target refused are skipped
		// without asking again.
		String unfiltered = null;
		String refused = null;
		int n = from.size();
		for (int i = 0; i < n; i++) {
			String item = from.item(i);
			if (item == null || item.equals(refused) || item.equals(unfiltered)) {
				continue;
			}
			if (!filter.test(item)) {
				unfiltered = item;
				continue;
			}
			if (!from.canExtract(i)) {
				continue;
			}
			// This clamps to the amount still owed, so the total moved never passes amount. With
			// amount 10, moved 7 and a slot of 5, ask is 3.
			int ask = Math.min(from.count(i), amount - moved);
			if (ask <= 0) {
				continue;
			}
			int inserted = stacker != null
					? stacker.insert(item, ask, touched)
					: insertStacking(to, item, ask, touched);
			if (inserted > 0) {
				// The source shrinks only by what the target actually took, so a refused remainder
				// stays in its slot.
				from.set(i, item, from.count(i) - inserted);
				moved += inserted;
				if (heard != null) {
					heard.moved(item, inserted);
				}
				if (touched != null) {
					touched[0] |= bit(i);
				}
				if (moved >= amount) {
					return moved;
				}
				// A partial insert means the target is full for this item.
				refused = inserted < ask && from != to ? item : null;
			} else {
				// Nothing was inserted, so further source slots of this item are skipped until a
				// different item is tried.
				refused = item;
			}
		}
		return moved;
	}

	/**
	 * Per-move index of a buffer's slots: the slots holding each item and the empty slots, each
	 * walked with a cursor so filled slots are not probed again.
	 */
	static final class Stacker {
		private final Buffer chest;
		private final Map<String, IntArrayList> stacks = new HashMap<>();
		private final Map<String, int[]> cursors = new HashMap<>();
		private final IntArrayList empties = new IntArrayList();
		private int emptyCursor;

		/**
		 * The index is built once per move and is never refreshed, so every later write to the
		 * chest has to go through insert.
		 */
		Stacker(Buffer chest) {
			this.chest = chest;
			for (int i = 0; i < chest.size(); i++) {
				String name = chest.item(i);
				if (name == null) {
					empties.add(i);
				} else {
					stacks.computeIfAbsent(name, k -> new IntArrayList()).add(i);
				}
			}
		}

		int insert(String item, int amount, long @Nullable [] touched) {
			// One capacity, that of slot 0, is used for every slot of the chest.
			int cap = chest.capacity(0, item);
			int inserted = 0;
			IntArrayList mine = stacks.computeIfAbsent(item, k -> new IntArrayList());
			int[] cursor = cursors.computeIfAbsent(item, k -> new int[1]);
			// Top off the existing stacks of this item first.
			while (cursor[0] < mine.size() && inserted < amount) {
				int slot = mine.getInt(cursor[0]);
				int have = chest.count(slot);
				int give = Math.min(cap - have, amount - inserted);
				if (give > 0) {
					chest.set(slot, item, have + give);
					inserted += give;
					if (touched != null) {
						touched[1] |= bit(slot);
					}
				}
				if (chest.count(slot) >= cap) {
					cursor[0]++;
				}
			}
			// Then fill empty slots.
			while (inserted < amount && emptyCursor < empties.size()) {
				int slot = empties.getInt(emptyCursor);
				// Skip slots that were empty when indexed but have been filled since.
				if (chest.count(slot) != 0) {
					emptyCursor++;
					continue;
				}
				int give = Math.min(cap, amount - inserted);
				// A capacity of zero or less stops the empty-slot pass before it writes anything.
				if (give <= 0) {
					break;
				}
				chest.set(slot, item, give);
				inserted += give;
				if (touched != null) {
					touched[1] |= bit(slot);
				}
				// A newly filled slot joins this item's stacks so later calls can top it off.
				mine.add(slot);
				emptyCursor++;
				// A full new slot leaves no room in this item's stacks: move the cursor past them.
				if (give >= cap) {
					cursor[0] = mine.size();
				}
			}
			return inserted;
		}
	}

	/**
	 * Inserts up to {@code amount} of {@code item} into {@code to}, occupied slots first, then
	 * empty ones. Returns the number inserted.
	 */
	public static int insertStacking(Inventory to, String item, int amount) {
		return insertStacking(to, item, amount, null);
	}

	/** {@link #insertStacking}, marking each edited slot in {@code touched[1]}. */
	private static int insertStacking(Inventory to, String item, int amount, long @Nullable [] touched) {
		int inserted = 0;
		int n = to.size();
		// The first pass fills only occupied slots, and insert rejects slots holding other items.
		// Matching stacks therefore fill before any empty slot is opened.
		for (int i = 0; i < n && inserted < amount; i++) {
			if (to.item(i) != null) {
				inserted += insert(to, i, item, amount - inserted, touched);
			}
		}
		for (int i = 0; i < n && inserted < amount; i++) {
			if (to.item(i) == null) {
				inserted += insert(to, i, item, amount - inserted, touched);
			}
		}
		return inserted;
	}

	/**
	 * Whether {@link #moveStacking} could move at least one item matching {@code filter} from
	 * {@code from} to {@code to}.
	 */
	public static boolean canMove(Inventory from, Inventory to, Predicate<String> filter) {
		String unfiltered = null;
		String refused = null;
		int n = from.size();
		for (int i = 0; i < n; i++) {
			String item = from.item(i);
			if (item == null || item.equals(refused) || item.equals(unfiltered)) {
				continue;
			}
			if (!filter.test(item)) {
				unfiltered = item;
				continue;
			}
			if (!from.canExtract(i)) {
				continue;
			}
			// This checks the same conditions as insert, without writing, so a true result means
			// at least one unit fits somewhere.
			int m = to.size();
			for (int j = 0; j < m; j++) {
				int have = to.count(j);
				if ((have == 0 || item.equals(to.item(j))) && to.canInsert(j, item)
						&& to.capacity(j, item) > have) {
					return true;
				}
			}
			// No slot takes this item; skip further slots holding it.
			refused = item;
		}
		return false;
	}

	/** Inserts as much of {@code amount} as the slot takes, returning the number inserted. */
	static int insert(Inventory to, int slot, String item, int amount, long @Nullable [] touched) {
		int have = to.count(slot);
		// A slot holding a different item, or one that canInsert rejects, takes nothing.
		if ((have != 0 && !item.equals(to.item(slot))) || !to.canInsert(slot, item)) {
			return 0;
		}
		// This can be negative when a slot already holds more than its capacity, and then nothing
		// is inserted.
		int n = Math.min(amount, to.capacity(slot, item) - have);
		if (n > 0) {
			to.set(slot, item, have + n);
			if (touched != null) {
				touched[1] |= bit(slot);
			}
			return n;
		}
		return 0;
	}

}
