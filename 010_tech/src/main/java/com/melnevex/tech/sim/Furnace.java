package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * An electric smelting array: one or more lanes, each an independent input &rarr; smelt result
 * chain, all sharing one powered store and drawing from the cable as a {@link WireLoad}.
 *
 * <p>
 * <b>Power.</b> Each lane that has an item to smelt and room for the result draws
 * {@link #milliwattsPerLane()} per tick; lanes only advance on ticks whose whole draw was paid.
 */
public final class Furnace extends Machine implements WireLoad {

	static final byte TYPE = 4;

	/** Status: drawing and working at least one lane. */
	public static final int SMELTING = 0;
	/** Status: some lane has work, but the last tick could not afford the draw. */
	public static final int NO_POWER = 1;
	/** Status: nothing to work. */
	public static final int IDLE = 2;
	/** Status: a lane has input but its result has nowhere to go. */
	public static final int OUTPUT_FULL = 3;
	/** Status: disabled by the operator while materials remain. */
	public static final int PAUSED = 4;
	/** Status: rebuilding; no lane advances until the timer elapses. */
	public static final int REBUILDING = 5;

	/** Minimum current requested while the store is not full, in milliamps. */
	public static final int CHARGE_MILLIAMPS = 250;

	/** Upper bound of the cable's live-slot count. */
	static final int LIVE_TICKS = 7;

	final int lanes;
	final int ticksPerItem;
	final long milliwattsPerLane;

	final PoweredStore store;
	final SlotArray slots; // per lane: [2i]=input, [2i+1]=output
	final int[] progress; // per lane
	boolean enabled = true;
	final PowerIn in = new PowerIn();

	/** What the last tick asked for, in milliwatts; 0 when idle or rebuilding. */
	long lastDemand;
	/** Whether the last tick was paid in full and at least one lane was working. */
	boolean lastPaid;
	/** Rebuild ticks remaining; 0 once it is producing. */
	int rebuild;

	/** An array with {@code lanes} lanes, each taking {@code ticksPerItem} ticks per item. */
	public Furnace(long key, int lanes, int ticksPerItem, long milliwattsPerLane) {
		super(key);
		this.lanes = lanes;
		this.ticksPerItem = ticksPerItem;
		this.milliwattsPerLane = milliwattsPerLane;
		// Room for two ticks' worth of the whole array's draw.
		this.store = new PoweredStore(2 * milliwattsPerLane * lanes);
		this.slots = new SlotArray(2 * lanes);
		this.progress = new int[lanes];
	}

	/** A one-lane array. */
	public static Furnace tier1(long key) {
		return new Furnace(key, 1, 160, 40000L);
	}

	/** Loads a slot; only allowed before the furnace is placed in a site. */
	public Furnace with(int slot, String item, int count) {
		unplaced();
		slots.set(slot, item, count);
		return this;
	}

	/** Starts the capacitor charged to {@code millijoules}. */
	public Furnace charged(long millijoules) {
		// One millijoule is 20 raw store units, the same factor capacityMillijoules divides by.
		return chargedWt(millijoules * 20L);
	}

	/** Starts the capacitor at {@code wt} raw store units. */
	public Furnace chargedWt(long wt) {
		unplaced();
		store.setStoredWt(wt);
		return this;
	}

	/** Starts {@code lane} part-way through its item. */
	public Furnace progress(int lane, int ticks) {
		unplaced();
		// Progress is clamped below ticksPerItem, so a lane never starts already past completion.
		progress[lane] = Math.clamp(ticks, 0, ticksPerItem - 1);
		return this;
	}

	/** Sets the enable toggle. */
	public Furnace enabled(boolean on) {
		unplaced();
		enabled = on;
		return this;
	}

	/** Starts the array mid-rebuild with {@code ticks} remaining. */
	public Furnace rebuilding(int ticks) {
		unplaced();
		rebuild = Math.max(0, ticks);
		return this;
	}

	/**
	 * Sets the cable's brokered state.
	 *
	 * @param demand
	 *            mW it asked for
	 * @param paid
	 *            whether that demand was met
	 * @param millivolts
	 *            line electric potential
	 * @param milliamps
	 *            line electric current
	 * @param window
	 *            the island's windowed-mean level 0..5
	 * @param live
	 *            its live-slot count 0..7
	 */
	public Furnace cable(long demand, boolean paid, int millivolts, int milliamps, int window, int live) {
		unplaced();
		lastDemand = Math.max(0, demand);
		// A zero demand is never counted as paid, matching lastPaid meaning that some lane worked.
		lastPaid = paid && demand > 0;
		in.millivolts = millivolts;
		in.milliamps = milliamps;
		in.milliwatts = (long) millivolts * milliamps / 1000L;
		in.window = Math.clamp(window, 0, 5);
		in.live = Math.clamp(live, 0, LIVE_TICKS);
		return this;
	}

	private void unplaced() {
		if (site != null) {
			throw new IllegalStateException("use an action once the furnace is in a site");
		}
	}

	/** How many lanes this array has. */
	public int lanes() {
		return lanes;
	}

	/** Ticks each lane needs to finish one item. */
	public int ticksPerItem() {
		return ticksPerItem;
	}

	/** mW one lane draws while it has work. */
	public long milliwattsPerLane() {
		return milliwattsPerLane;
	}

	/** Ticks lane {@code lane} has accumulated on its current item. */
	public int progress(int lane) {
		return progress[lane];
	}

	/** Whether the array is allowed to draw, before scarcity. */
	public boolean enabled() {
		return enabled;
	}

	/** Rebuild ticks remaining; 0 when the array is ordinary. */
	public int rebuildTicks() {
		return rebuild;
	}

	/** Stored energy in raw store units. */
	public long storedWt() {
		return store.storedWt();
	}

	/** Stored energy in whole millijoules. */
	public long storedMillijoules() {
		return store.storedMillijoules();
	}

	/** Capacity in whole millijoules. */
	public long capacityMillijoules() {
		return store.capacityWt() / 20L;
	}

	/** What the last tick asked for, in milliwatts. */
	public long lastDemand() {
		return lastDemand;
	}

	/** Line electric potential. */
	public int cableMillivolts() {
		return in.millivolts;
	}

	/** Line electric current. */
	public int cableMilliamps() {
		return in.milliamps;
	}

	/** The island's windowed-mean level 0..5. */
	public int cableWindow() {
		return in.window;
	}

	/** The live-slot count 0..7. */
	public int cableLive() {
		return in.live;
	}

	/** The smelt lane {@code lane} is working, or null for an empty lane. */
	private Catalog.@Nullable Smelt result(int lane) {
		var input = slots.item(2 * lane);
		return input == null ? null : catalog().smelt(input);
	}

	/** Whether lane {@code lane} can deliver one finished batch right now. */
	private boolean fits(int lane, Catalog.Smelt result) {
		var out = slots.item(2 * lane + 1);
		if (out == null) {
			return true;
		}
		return out.equals(result.result()) && slots.count(2 * lane + 1) + result.count() <= catalog().maxStack(out);
	}

	/** How many whole batches lane {@code lane} can still deliver — input or room, whichever ends. */
	private long batchesLeft(int lane, Catalog.Smelt result) {
		int present = slots.count(2 * lane + 1);
		long room = (catalog().maxStack(result.result()) - present) / result.count();
		return Math.min(slots.count(2 * lane), room);
	}

	/** The set of lanes that could advance right now. A sleeping lane's progress is frozen. */
	private long classify() {
		// The lane set is a long bitmask, so lane indexes must stay under 64.
		long ready = 0L;
		for (int lane = 0; lane < lanes; lane++) {
			var r = result(lane);
			if (r == null) {
				// Unlike readyLanes, this mutates progress. It is used on tick paths, while
				// readyLanes serves the read-only nextVisibleChange.
				progress[lane] = 0; // a lane without a smeltable input sheds its partial progress
			} else if (fits(lane, r)) {
				ready |= 1L << lane;
			}
		}
		return ready;
	}

	private long readyLanes() {
		long ready = 0L;
		for (int lane = 0; lane < lanes; lane++) {
			var r = result(lane);
			if (r != null && fits(lane, r)) {
				ready |= 1L << lane;
			}
		}
		return ready;
	}

	@Override
	void referenceTick(long tick) {
		long supply = in.supply(site, key, tick);
		if (rebuild > 0) {
			rebuild--;
			store.tick(supply, 0L, ledger());
			lastDemand = 0;
			lastPaid = false;
		} else {
			long ready = classify();
			boolean working = enabled && ready != 0L;
			// Demand scales with the lanes that can work this tick, not the total lane count. Two
			// ready lanes at 40000 mW draw 80000.
			long demand = working ? milliwattsPerLane * Long.bitCount(ready) : 0L;
			boolean paid = store.tick(supply, demand, ledger());
			lastDemand = demand;
			lastPaid = working && paid;
			if (working && paid) {
				for (int lane = 0; lane < lanes; lane++) {
					// Only lanes that were ready before the tick advance. On a completing tick the
					// batch is delivered and progress resets to 0.
					if ((ready & 1L << lane) != 0 && ++progress[lane] >= ticksPerItem) {
						progress[lane] = 0;
						finish(lane, result(lane), 1);
					}
				}
			}
		}
		in.pass(1);
		synced = tick + 1;
	}

	/** Delivers {@code items} finished batches on lane {@code lane}. */
	private void finish(int lane, Catalog.Smelt r, long items) {
		var input = slots.item(2 * lane);
		slots.shrink(2 * lane, (int) items);
		ledger().item(input, 3, items);
		slots.grow(2 * lane + 1, r.result(), (int) (items * r.count()));
		ledger().item(r.result(), 2, items * r.count());
	}

	@Override
	void syncTo(long target) {
		while (synced < target) {
			// Each pass is capped at the span over which the cable supply stays steady, so one
			// supply figure is valid for the whole pass.
			long n = Math.min(target - synced, in.steady(site));
			long supply = in.supply(site, key, synced);
			if (rebuild > 0) {
				long r = Math.min(n, rebuild);
				store.run(r, supply, 0L, ledger());
				rebuild -= (int) r;
				lastDemand = 0;
				lastPaid = false;
				in.pass(r);
				synced += r;
				continue;
			}
			long ready = classify();
			if (enabled && ready != 0L) {
				long demand = milliwattsPerLane * Long.bitCount(ready);
				// Run until the first active lane finishes its last possible batch.
				long untilChange = Long.MAX_VALUE;
				for (int lane = 0; lane < lanes; lane++) {
					if ((ready & 1L << lane) != 0) {
						long left = batchesLeft(lane, result(lane));
						// Ticks until this lane's final deliverable batch. ready guarantees at
						// least one fits, so left is at least 1.
						untilChange = Math.min(untilChange, ticksPerItem - progress[lane] + (left - 1) * ticksPerItem);
					}
				}
				// ticksForPaid is the number of ticks needed to reach untilChange paid ticks at
				// this supply and demand.
				long run = Math.min(n, store.ticksForPaid(untilChange, supply, demand));
				// All ticks but the last are run in bulk. The last goes through tick so lastPaid
				// reflects the final tick, as in referenceTick.
				long paid = store.run(run - 1, supply, demand, ledger());
				lastPaid = store.tick(supply, demand, ledger());
				if (lastPaid) {
					paid++;
				}
				// Paid ticks land in order, so lane l finishes floor((progress+paid)/ticksPerItem) times.
				for (int lane = 0; lane < lanes; lane++) {
					if ((ready & 1L << lane) != 0) {
						long done = (progress[lane] + paid) / ticksPerItem;
						progress[lane] = (int) ((progress[lane] + paid) % ticksPerItem);
						if (done > 0) {
							finish(lane, result(lane), done);
						}
					}
				}
				lastDemand = demand;
				in.pass(run);
				synced += run;
			} else {
				store.run(n, supply, 0L, ledger());
				lastDemand = 0;
				lastPaid = false;
				in.pass(n);
				synced += n;
			}
		}
	}

	// The tick before the next lane finishes or the cable supply stops being steady.
	@Override
	long nextVisibleChange() {
		if (rebuild > 0) {
			// Rebuild ends without cable dependence, so its end is the next change.
			return synced + rebuild;
		}
		long ready = readyLanes();
		if (!(enabled && ready != 0L)) {
			return Long.MAX_VALUE;
		}
		long first = Long.MAX_VALUE;
		for (int lane = 0; lane < lanes; lane++) {
			if ((ready & 1L << lane) != 0) {
				first = Math.min(first, ticksPerItem - progress[lane]);
			}
		}
		long supply = in.supply(site, key, synced);
		long steady = in.steady(site);
		long ticks = store.ticksForPaid(first, supply, milliwattsPerLane * Long.bitCount(ready));
		// The estimate only holds while supply is steady, so wake up before the steady span ends.
		if (ticks > steady) {
			return synced + steady - 1;
		}
		return ticks == Long.MAX_VALUE ? Long.MAX_VALUE : synced + ticks - 1;
	}

	@Override
	public int requestedMilliamps() {
		// Current is derived from demand at a fixed 24 V (24000 mV). For example, 40000 mW gives
		// 1666 mA.
		long operating = lastDemand * 1000 / 24000L;
		// A store that is not full asks for at least CHARGE_MILLIAMPS, so it keeps charging while
		// idle.
		long wanted = store.isFull() ? operating : Math.max((long) CHARGE_MILLIAMPS, operating);
		return (int) Math.min(Integer.MAX_VALUE, wanted);
	}

	@Override
	public int resistanceMilliohms() {
		int ma = requestedMilliamps();
		// This is R = V/I at 24000 mV expressed in milliohms. For example, 1666 mA gives 14405 mΩ.
		return ma <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, 24000000L / ma);
	}

	@Override
	public PowerIn powerIn() {
		return in;
	}

	/**
	 * {@link #SMELTING}, {@link #NO_POWER}, {@link #IDLE}, {@link #OUTPUT_FULL}, {@link #PAUSED},
	 * or {@link #REBUILDING}.
	 */
	public int status() {
		if (rebuild > 0) {
			return REBUILDING;
		}
		long ready = 0L;
		boolean anyInput = false;
		boolean blocked = false; // input present, output full
		for (int lane = 0; lane < lanes; lane++) {
			if (slots.item(2 * lane) != null) {
				anyInput = true;
				var r = result(lane);
				if (r != null) {
					if (!fits(lane, r)) {
						blocked = true;
					} else {
						ready |= 1L << lane;
					}
				}
			}
		}
		if (enabled && ready != 0L && lastPaid) {
			return SMELTING;
		}
		if (!enabled && anyInput) {
			return PAUSED;
		}
		// Reached with lastPaid false: work exists, so the missing power is what stopped it.
		if (enabled && ready != 0L) {
			return NO_POWER; // something to do, and the power is what stopped it
		}
		if (blocked) {
			return OUTPUT_FULL;
		}
		return IDLE;
	}

	/** Whether the last tick drew power and worked. */
	public boolean lastPaid() {
		return lastPaid;
	}

	/** mW drawn last tick, or zero when it did not work. */
	public long drawnMilliwatts() {
		return lastPaid ? lastDemand : 0L;
	}

	/**
	 * Whether the furnace is supplied: on a windowed network, whether any live slot is counted;
	 * otherwise whether the metered supply is positive.
	 */
	public boolean supplied() {
		return site.power.windowed() ? in.live > 0 : in.supply(site, key, synced) > 0L;
	}

	// --- Machine surface -------------------------------------------------------------------

	@Override
	public int size() {
		return slots.size();
	}

	@Override
	public @Nullable String item(int slot) {
		return slots.item(slot);
	}

	@Override
	public int count(int slot) {
		return slots.count(slot);
	}

	@Override
	public int capacity(int slot, String item) {
		return catalog().slotCapacity(item);
	}

	@Override
	public boolean canInsert(int slot, String item) {
		return slot % 2 == 0 && catalog().smelt(item) != null;
	}

	@Override
	public boolean canExtract(int slot) {
		return slot % 2 == 1; // outputs only
	}

	@Override
	public boolean fillable(int slot) {
		return slot % 2 == 0;
	}

	@Override
	public void set(int slot, @Nullable String item, int count) {
		slots.set(slot, item, count);
	}

	@Override
	SlotArray slots() {
		return slots;
	}

	@Override
	@Nullable PoweredStore store() {
		return store;
	}

	void startRebuild(int ticks) {
		rebuild = Math.max(rebuild, ticks);
	}

	@Override
	byte type() {
		return TYPE;
	}

	@Override
	void writeState(DataOutput out) throws IOException {
		// Lanes, ticks per item and per-lane draw are build facts; the rest is live state.
		out.writeInt(lanes);
		out.writeInt(ticksPerItem);
		out.writeLong(milliwattsPerLane);
		out.writeBoolean(enabled);
		out.writeLong(store.storedWt());
		for (int p : progress) {
			out.writeInt(p);
		}
		slots.write(out);
		out.writeLong(lastDemand);
		out.writeBoolean(lastPaid);
		out.writeInt(rebuild);
		in.write(out);
	}

	@Override
	void readState(DataInput in) throws IOException {
		enabled = in.readBoolean();
		store.setStoredWt(in.readLong());
		for (int i = 0; i < lanes; i++) {
			// Progress is clamped on load, the same as the progress builder, so a stored value
			// never completes immediately.
			progress[i] = Math.clamp(in.readInt(), 0, ticksPerItem - 1);
		}
		slots.read(in);
		lastDemand = in.readLong();
		lastPaid = in.readBoolean();
		rebuild = in.readInt();
		this.in.read(in);
	}
}
