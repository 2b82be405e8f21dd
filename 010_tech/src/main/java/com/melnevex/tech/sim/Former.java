package com.melnevex.tech.sim;

import com.melnevex.tech.machine.FormingCycle;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * A generic fuel-fired forming machine: input &rarr; timed process &rarr; output, driven by a
 * {@link FormerRecipe}. Each cycle step is decided by the shared {@link FormingCycle} rules.
 *
 * <p>
 * Three slots:
 * <ul>
 * <li><b>0 — input.</b> The stock being shaped, {@link FormerRecipe#inputCount()} per process.</li>
 * <li><b>1 — fuel.</b> Anything with positive {@link Catalog#formerFuelTicks fuel ticks}.</li>
 * <li><b>2 — output.</b> What a process produces. The process halts when it could overfill this
 * slot.</li>
 * </ul>
 */
public final class Former extends Machine {

	static final byte TYPE = 3;

	/** Inventory slot of the input stock. */
	public static final int INPUT = 0;
	/** Inventory slot of the fuel. */
	public static final int FUEL = 1;
	/** Inventory slot the process delivers into. */
	public static final int OUTPUT = 2;

	final SlotArray slots = new SlotArray(3);

	/** The process being worked; {@link #selectRecipe} switches it. */
	FormerRecipe recipe;
	/** Ticks accumulated into the current process. */
	int progress;
	/** Fuel ticks left in the item currently burning. */
	int fuelRemaining;
	/** Total burn ticks of the item currently burning. */
	int fuelTotal;

	/** A bare former working {@code recipe}. Chain {@link #with} to load it. */
	public Former(long key, FormerRecipe recipe) {
		super(key);
		this.recipe = recipe;
	}

	/** Loads a slot; only allowed before the former is placed in a site. */
	public Former with(int slot, String item, int count) {
		if (site != null) {
			throw new IllegalStateException("use an action once the former is in a site");
		}
		slots.set(slot, item, count);
		return this;
	}

	/** Starts with a fuel item already part-burnt; only allowed before placement. */
	public Former burning(int remaining, int total) {
		if (site != null) {
			throw new IllegalStateException("use an action once the former is in a site");
		}
		fuelRemaining = remaining;
		fuelTotal = total;
		return this;
	}

	/** Starts the cycle part-way through; only allowed before placement. */
	public Former progress(int progress) {
		if (site != null) {
			throw new IllegalStateException("use an action once the former is in a site");
		}
		this.progress = progress;
		return this;
	}

	/** The process this machine is working. */
	public FormerRecipe recipe() {
		return recipe;
	}

	/** Ticks accumulated into the current process. */
	public int progress() {
		return progress;
	}

	/** Fuel ticks left in the item currently burning; 0 unless a lump is going. */
	public int fuelRemaining() {
		return fuelRemaining;
	}

	/** Total ticks of the item currently burning. */
	public int fuelTotal() {
		return fuelTotal;
	}

	/** 0 input out, 1 fuel out, 2 output full, 3 running. */
	public int status() {
		if (!hasInput()) {
			return 0;
		}
		if (!hasRoom()) {
			return 2;
		}
		// Fuel is missing only when nothing is burning and the fuel slot holds nothing that burns.
		if (fuelRemaining <= 0 && fuelTicks(slots.item(FUEL)) == 0) {
			return 1;
		}
		return 3;
	}

	/** Enough input for one process, whatever a fuel lump is doing. */
	private boolean hasInput() {
		return recipe.accepts(catalog(), slots.item(INPUT)) && slots.count(INPUT) >= recipe.inputCount();
	}

	/** A finished process fits in the output slot. */
	private boolean hasRoom() {
		var present = slots.item(OUTPUT);
		return FormingCycle.hasOutputRoom(slots.count(OUTPUT), recipe.outputCount(),
				catalog().slotCapacity(recipe.output()), recipe.output().equals(present));
	}

	/** Burn ticks {@code item} provides; 0 for anything that is not fuel. */
	private int fuelTicks(@Nullable String item) {
		return item == null ? 0 : catalog().formerFuelTicks(item);
	}

	/** Whole batches the output slot can take. */
	private int roomFor() {
		// An output slot holding a different item leaves no room. An empty slot gives the full
		// capacity divided by outputCount.
		var present = slots.count(OUTPUT);
		if (present > 0 && !recipe.output().equals(slots.item(OUTPUT))) {
			return 0;
		}
		return (catalog().slotCapacity(recipe.output()) - present) / recipe.outputCount();
	}

	@Override
	void referenceTick(long tick) {
		// 1. Light a new fuel item when nothing is burning and there is work to do.
		boolean validInput = hasInput();
		boolean canProcess = validInput && hasRoom();
		// Without valid input the partial cycle is dropped.
		if (!validInput && progress != 0) {
			progress = 0;
		}
		// An item is lit only when the former can actually process, so no fuel is wasted on a
		// blocked former.
		if (canProcess && fuelRemaining == 0) {
			var fuel = slots.item(FUEL);
			int ticks = fuelTicks(fuel);
			if (ticks > 0) {
				slots.shrink(FUEL, 1);
				ledger().item(fuel, 3, 1);
				fuelTotal = ticks;
				fuelRemaining = ticks;
				ledger().heatLit(ticks);
			}
		}
		// 2. Advance the cycle and burn fuel.
		FormingCycle.Step step = FormingCycle.advance(progress, recipe.ticks(), fuelRemaining, canProcess);
		progress = step.progress();
		// The ledger records the fuel ticks actually consumed this tick, taken as the drop
		// reported by the cycle step.
		ledger().heatBurned(fuelRemaining - step.fuelRemaining());
		fuelRemaining = step.fuelRemaining();
		// 3. Process completion. Guaranteed to fit — hasRoom held before this tick's advance.
		if (step.completed()) {
			finish(1);
		}
		synced = tick + 1;
	}

	/** Delivers {@code batches} worth of output and takes the matching input. */
	private void finish(long batches) {
		var input = slots.item(INPUT);
		// The int casts assume batches times the per-process count fits in a slot's range. Callers
		// bound batches by input count and output room.
		int used = (int) (batches * recipe.inputCount());
		int made = (int) (batches * recipe.outputCount());
		slots.shrink(INPUT, used);
		ledger().item(input, 3, used);
		slots.grow(OUTPUT, recipe.output(), made);
		ledger().item(recipe.output(), 2, made);
	}

	/**
	 * Closed-form catch-up to {@code target}: consumes fuel items and delivers outputs in bulk
	 * rather than tick by tick, running until input, output room or fuel runs out.
	 */
	@Override
	void syncTo(long target) {
		while (synced < target) {
			long n = target - synced;

			if (!hasInput()) {
				progress = 0;
				synced = target;
				return;
			}
			if (!hasRoom()) {
				// A full output holds progress and fuel as they are. Nothing burns while the
				// former cannot process.
				synced = target; // frozen on a full output: no events until it moves
				return;
			}

			// Fuel still available: the burning item plus whatever sits in the fuel slot.
			int perFuel = fuelTicks(slots.item(FUEL));
			// A fuel slot holding a non-fuel item counts as no fuel at all.
			int fuelItems = perFuel > 0 ? slots.count(FUEL) : 0;
			if (fuelRemaining == 0 && fuelItems == 0) {
				synced = target; // fuel ran out with no more coming: nothing is happening
				return;
			}

			int ticks = recipe.ticks();
			long batches = Math.min(slots.count(INPUT) / recipe.inputCount(), roomFor());
			// Ticks until the last whole batch that input and output room allow completes. With
			// ticks=100, progress=30 and batches=3 this is 70 + 2*100 = 270.
			long toLastBatch = ticks - progress + (batches - 1) * ticks;
			long fuelLeft = fuelRemaining + (long) fuelItems * perFuel;
			// The run stops at the window end, at the last batch or when fuel is gone, whichever
			// comes first, so each later loop pass re-checks input, room and fuel from the new
			// state.
			long run = Math.min(n, Math.min(toLastBatch, fuelLeft));

			// Batches completed in this run. With ticks=100, progress=30 and run=270, done is 3
			// and progress ends at 0.
			long done = (progress + run) / ticks;

			// Each fuel item is lit only once the burning one is spent. With fuelRemaining=10,
			// perFuel=40 and run=95, lit = ceil(85/40) = 3 and 10 + 120 - 95 = 35 ticks stay
			// burning.
			long lit = run <= fuelRemaining ? 0 : Math.ceilDiv(run - fuelRemaining, perFuel);
			if (lit > 0) {
				var fuel = slots.item(FUEL);
				slots.shrink(FUEL, (int) lit);
				ledger().item(fuel, 3, lit);
				ledger().heatLit(lit * perFuel);
				fuelTotal = perFuel;
			}
			// This cannot go negative, because run never exceeds fuelLeft, and lit covers every
			// tick past what was already burning.
			fuelRemaining = (int) (fuelRemaining + lit * perFuel - run);
			ledger().heatBurned(run);
			progress = (int) ((progress + run) % ticks);
			if (done > 0) {
				finish(done);
			}
			synced += run;
		}
	}

	/** The tick before this former next finishes a process or lights fuel. */
	@Override
	long nextVisibleChange() {
		if (!(hasInput() && hasRoom())) {
			return Long.MAX_VALUE;
		}
		boolean fuel = fuelTicks(slots.item(FUEL)) > 0;
		if (fuelRemaining == 0 && !fuel) {
			return Long.MAX_VALUE;
		}
		// The tick before a batch completes. This assumes fuel lasts, which is fine because a fuel
		// change is covered by the light estimate below.
		long batch = synced + (recipe.ticks() - progress) - 1;
		// The burning item runs out after fuelRemaining ticks, and the next item lights then.
		// Without a fuel item in the slot, only batch completion is a visible change.
		long light = fuel ? synced + fuelRemaining : Long.MAX_VALUE;
		return Math.min(batch, light);
	}

	/**
	 * Switches the process. A different process starts its timer over; selecting the process
	 * already running keeps the timer.
	 */
	void selectRecipe(FormerRecipe selected) {
		// Recipes are compared by key, so re-selecting an equal recipe keeps the partial progress.
		if (!recipe.key().equals(selected.key())) {
			recipe = selected;
			progress = 0;
		}
	}

	@Override
	public int size() {
		return 3;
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
		return slot == INPUT ? recipe.accepts(catalog(), item) : slot == FUEL && fuelTicks(item) > 0;
	}

	@Override
	public boolean canExtract(int slot) {
		return slot == OUTPUT;
	}

	@Override
	public boolean fillable(int slot) {
		return slot != OUTPUT;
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
	long heat() {
		return fuelRemaining;
	}

	@Override
	byte type() {
		return TYPE;
	}

	@Override
	void writeState(DataOutput out) throws IOException {
		// The recipe is stored by key and resolved through the catalog on read. The field order
		// here must match readState.
		out.writeUTF(recipe.key());
		out.writeInt(progress);
		out.writeInt(fuelRemaining);
		out.writeInt(fuelTotal);
		slots.write(out);
	}

	@Override
	void readState(DataInput in) throws IOException {
		var key = in.readUTF();
		var found = catalog().formerRecipe(key);
		// An unknown key fails the load rather than leaving the former with no recipe.
		if (found == null) {
			throw new IOException("unknown former recipe " + key);
		}
		recipe = found;
		progress = in.readInt();
		fuelRemaining = in.readInt();
		fuelTotal = in.readInt();
		slots.read(in);
	}
}
