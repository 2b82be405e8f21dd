package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * The automation controller. It moves items along fixed routes, up to {@value #ITEMS_PER_SECOND} per second, in a
 * cycle every {@value #CYCLE_TICKS} ticks. The same controller runs in the reference tick runner and in the event
 * runner.
 */
public final class Controller extends Node {
	static final byte TYPE = 5;

	/** Ticks between two cycles. */
	public static final int CYCLE_TICKS = 10;

	/** Cap on the item budget. */
	public static final int ITEMS_PER_SECOND = 8;

	/** Most routes one controller takes. */
	public static final int MAX_ROUTES = 2;

	/** Item budget added each cycle. */
	public static final int REFILL = 4;

	/** Upkeep drawn every tick. */
	public static final long IDLE_MILLIWATTS = 500L;

	/** Energy capacity of the controller's store. */
	public static final long CAPACITY_MILLIJOULES = 16000L;

	/** Energy spent per moved item, in store units. */
	public static final long WT_PER_ITEM = 20000L;

	/** At least one item moved. */
	static final int MOVED = 0;

	/** Nothing moved, and no route lacked energy. */
	static final int BLOCKED = 1;

	/** Nothing moved because the store could not pay for an item. */
	static final int NO_ENERGY = 2;

	/** The cycle's upkeep was not paid. */
	static final int NOT_PAID = 3;

	final PoweredStore store = new PoweredStore(CAPACITY_MILLIJOULES);

	final List<Route> routes = new ArrayList<>();

	private final List<Predicate<String>> filters = new ArrayList<>();

	/** Remaining item budget, capped at {@value #ITEMS_PER_SECOND}. */
	int budget;

	/** Round-robin position for the next priority. */
	int cursor;

	int nextRouteId = 1;

	/** How the controller waits for its next cycle in the event runner. */
	enum Mode {
		/** Runs on exact 10-tick cycles. */
		AWAKE,
		/** Registered as a watcher on route endpoints; a poke may wake it. */
		WATCHING,
		/** Waits for a scheduled energy wake. */
		TIMED
	}

	Mode mode = Mode.AWAKE;

	/** Nodes this controller is registered on as a watcher. */
	final ArrayList<Node> watching = new ArrayList<>(4);

	/** Tick of the next scheduled cycle, or {@code Long.MAX_VALUE}. */
	long scheduled = Long.MAX_VALUE;

	/**
	 * Bit i marks route i as stuck after a short move in this cycle; a move on a route sharing an endpoint clears it.
	 * Routes past index 63 are never marked.
	 */
	private long stuck;

	private final long[] touched = new long[2];

	private boolean shortMove;

	public Controller(long key) {
		super(key);
	}

	/** Sets the stored energy before the controller joins a site. */
	public Controller charged(long millijoules) {
		if (site != null) {
			throw new IllegalStateException("use an action once the controller is in a site");
		}
		store.setStoredWt(millijoules * 20L);
		return this;
	}

	/** Adds a route before the controller joins a site. */
	public Controller route(Route route) {
		if (site != null) {
			throw new IllegalStateException("use an action once the controller is in a site");
		}
		insertRoute(route);
		return this;
	}

	private void insertRoute(Route route) {
		int at = 0;
		while (at < routes.size() && routes.get(at).id() < route.id()) {
			at++;
		}
		if (at < routes.size() && routes.get(at).id() == route.id()) {
			throw new IllegalArgumentException("route " + route.id() + " twice");
		}
		routes.add(at, route);
		String filter = route.filter();
		filters.add(at, item -> catalog().passes(filter, item));
		nextRouteId = Math.max(nextRouteId, route.id() + 1);
	}

	public List<Route> routes() {
		return List.copyOf(routes);
	}

	public int budget() {
		return budget;
	}

	public int cursor() {
		return cursor;
	}

	public long storedMillijoules() {
		return store.storedMillijoules();
	}

	// --- Reference tick -------------------------------------------------------

	@Override
	void referenceTick(long tick) {
		boolean paid = store.tick(supply(tick), IDLE_MILLIWATTS, ledger());
		synced = tick + 1L;
		if (Math.floorMod(tick, CYCLE_TICKS) == 0L) {
			cycle(tick, paid);
		}
	}

	/** One item-budget recharge and at most one priority scan. */
	int cycle(long tick, boolean paid) {
		// The refill comes before the upkeep check, so an unpaid cycle still adds REFILL to the
		// budget, capped at ITEMS_PER_SECOND. From a budget of 6 the result is min(8, 10) = 8.
		budget = Math.min(ITEMS_PER_SECOND, budget + REFILL);
		if (!paid) {
			return NOT_PAID;
		}

		int moved = 0;
		boolean poor = false;
		int n = routes.size();
		// Stuck marks only describe the current cycle, so they start clear. blockedAfterCycle
		// skips a route marked here.
		stuck = 0L;
		for (int i = 0; i < n && budget > 0; i++) {
			// The scan starts at cursor and wraps. With 2 routes and cursor 1, route 1 is tried
			// first and route 0 second.
			int r = (cursor + i) % n;
			Route route = routes.get(r);
			int got = transfer(tick, route, filters.get(r), Math.min(budget, route.perCycle()));
			if (got < 0) {
				poor = true;
			} else {
				moved += got;
			}
			if (got > 0) {
				// A move clears the stuck marks of routes sharing an endpoint with this one.
				for (int o = 0; o < n && o < 64; o++) {
					Route other = routes.get(o);
					if (o != r && (other.from() == route.to() || other.to() == route.from())) {
						stuck &= ~(1L << o);
					}
				}
			}
			if (shortMove && r < 64) {
				stuck |= 1L << r;
			}
		}
		// Priority rotates each paid cycle whether or not anything moved.
		if (n > 0) {
			cursor = (cursor + 1) % n;
		}
		// A cycle that moved anything reports MOVED even when another route lacked energy.
		// NO_ENERGY is reported only when nothing moved.
		return moved > 0 ? MOVED : poor ? NO_ENERGY : BLOCKED;
	}

	/** Returns the number of items moved, or {@code -1} when the store cannot afford one item. */
	private int transfer(long tick, Route route, Predicate<String> filter, int count) {
		shortMove = false;
		Node from = site.node(route.from());
		Node to = site.node(route.to());
		Inventory source = from == null ? null : from.inventory();
		Inventory target = to == null ? null : to.inventory();
		if (source == null || target == null) {
			shortMove = true;
			return 0;
		}

		int allowed = Math.min(count, budget);
		// Both the item count and the store are capped by storedMillijoules / 1000. A store
		// holding 3500 millijoules allows at most 3 items.
		long affordable = store.storedMillijoules() / 1000L;
		allowed = (int) Math.min(allowed, affordable);
		if (allowed <= 0) {
			// -1 means the store cannot pay for a single item; 0 means the route or budget gave
			// nothing to move.
			return affordable <= 0L ? -1 : 0;
		}
		// Both endpoints catch up to this tick before their inventories are read, so the transfer
		// sees their current state.
		from.syncBefore(tick, key);
		to.syncBefore(tick, key);
		boolean in = from instanceof Port;
		boolean out = to instanceof Port;
		// Ledger entries are made only when exactly one endpoint is a Port. With two Ports or
		// none, no callback is passed.
		Transfer.Moved heard = in == out ? null : in
				? (item, n) -> ledger().item(item, 4, n)
				: (item, n) -> ledger().item(item, 5, n);
		long[] touched = this.touched;
		// The slot masks are cleared before each transfer, because moveStacking fills them in and
		// they are read just below.
		this.touched[1] = 0L;
		this.touched[0] = 0L;
		int moved = Transfer.moveStacking(source, target, filter, allowed, heard, this.touched);
		// A route whose source and target are the same node is never marked stuck, even when it
		// moves fewer items than allowed.
		shortMove = moved < allowed && from != to;
		if (moved > 0) {
			if (!store.spend(moved * WT_PER_ITEM, ledger())) {
				throw new IllegalStateException("controller " + key + " moved items it could not pay for");
			}
			long taken = this.touched[0];
			long filled = this.touched[1];
			// Report the changed slots of both endpoints.
			site.changed(from, tick, key, 2, taken);
			site.changed(to, tick, key, 1, filled);
		}
		// Budget and the site's moved count drop only by the number actually moved, never by the
		// number allowed.
		budget -= moved;
		site.moved += moved;
		return moved;
	}

	/** Power supplied to this controller at the given tick. */
	long supply(long tick) {
		return site.power.supplyMilliwatts(key, tick);
	}

	/** The compiled filter of the route at this index. */
	Predicate<String> filter(int index) {
		return filters.get(index);
	}

	// --- Event runner ---------------------------------------------------------

	/** Catches up over skipped ticks: upkeep, budget refills and cursor rotation, without moving items. */
	@Override
	void syncTo(long target) {
		if (target <= synced) {
			return;
		}
		long n = target - synced;
		// Cycle ticks inside [synced, target): multiples of CYCLE_TICKS.
		long first = Math.floorMod(-synced, (long) CYCLE_TICKS);
		long cycles = first < n ? (n - 1 - first) / CYCLE_TICKS + 1 : 0L;
		long paidCycles = store.run(n, supply(synced), IDLE_MILLIWATTS, first, CYCLE_TICKS, ledger());
		if (cycles > 0L) {
			// cycles is capped at ITEMS_PER_SECOND before multiplying, so REFILL * cycles cannot
			// overflow on long skips. The budget still ends at most ITEMS_PER_SECOND.
			budget = (int) Math.min(ITEMS_PER_SECOND, budget + (long) REFILL * Math.min(cycles, ITEMS_PER_SECOND));
		}
		if (!routes.isEmpty() && paidCycles > 0) {
			// The cursor moves only for paid cycles, which matches cycle(), where an unpaid cycle
			// returns before rotating.
			cursor = (int) ((cursor + paidCycles) % routes.size());
		}
		synced = target;
	}

	/** Runs a due cycle in the event runner and picks how to wait for the next one. */
	void onCycle(long tick) {
		// The pending schedule is cleared first, so scheduleMachineWake can register an earlier
		// wake.
		scheduled = Long.MAX_VALUE;
		syncTo(tick);
		long supply = supply(tick);
		// The due tick's upkeep is taken here after syncTo has covered the ticks before it. synced
		// then moves past this tick, so the tick is not charged twice.
		boolean paid = store.tick(supply, IDLE_MILLIWATTS, ledger());
		synced = tick + 1L;
		int result = cycle(tick, paid);
		switch (result) {
		case MOVED -> {
			if (blockedAfterCycle(tick)) {
				mode = Mode.WATCHING;
				watch(tick);
			} else {
				mode = Mode.AWAKE;
				long next = tick + CYCLE_TICKS;
				if (site.jumps) {
					next = site.jumpRoutes(this, next);
				}
				site.scheduleCycle(this, next);
			}
		}
		case BLOCKED -> {
			mode = Mode.WATCHING;
			watch(tick);
		}
		default -> {
			mode = Mode.TIMED;
			long wake = energyWake(tick, supply);
			if (wake != Long.MAX_VALUE) {
				site.scheduleCycle(this, wake);
			}
		}
		}
	}

	private long energyWake(long tick, long supply) {
		// If supply is below upkeep, the store cannot grow, so no energy wake is scheduled. The
		// controller then waits for another event.
		if (supply < IDLE_MILLIWATTS) {
			return Long.MAX_VALUE;
		}
		long ticks = store.ticksUntilStored(WT_PER_ITEM, supply, IDLE_MILLIWATTS);
		if (ticks == Long.MAX_VALUE) {
			return Long.MAX_VALUE;
		}
		long at = tick + Math.max(1L, ticks);
		// The wake is rounded up to a cycle tick, and is at least one tick ahead. From tick 20
		// with ticks = 3, the wake lands on 30.
		return Math.ceilDiv(at, (long) CYCLE_TICKS) * CYCLE_TICKS;
	}

	boolean blocked(long tick, long by) {
		for (int r = 0; r < routes.size(); r++) {
			if (canMove(r, tick, by)) {
				return false;
			}
		}
		return true;
	}

	private boolean blockedAfterCycle(long tick) {
		for (int r = 0; r < routes.size(); r++) {
			// Routes marked stuck this cycle are passed over. Routes at index 64 or higher cannot
			// be marked, so they are always checked.
			if (r >= 64 || (stuck & (1L << r)) == 0L) {
				if (canMove(r, tick, key)) {
					return false;
				}
			}
		}
		return true;
	}

	/** Registers on every route endpoint and schedules a wake for watched machines. */
	private void watch(long tick) {
		for (Route route : routes) {
			watchNode(site.node(route.from()));
			watchNode(site.node(route.to()));
		}
		scheduleMachineWake(tick, key);
	}

	private void watchNode(@Nullable Node node) {
		// A node is added to watchers only once, so watching holds no duplicates and wake removes
		// each registration once.
		if (node != null && !node.watchers.contains(this)) {
			node.watchers.add(this);
			watching.add(node);
		}
	}

	private void scheduleMachineWake(long tick, long by) {
		long best = Long.MAX_VALUE;
		for (Node node : watching) {
			if (node instanceof Machine) {
				Machine machine = (Machine) node;
				machine.syncBefore(tick, by);
				long at = machine.nextVisibleChange();
				if (at != Long.MAX_VALUE) {
					best = Math.min(best, cycleAfter(at, machine.key));
				}
			}
		}
		// A wake is scheduled only when it comes before the one already pending.
		if (best < scheduled) {
			site.scheduleCycle(this, best);
		}
	}

	void poke(Node node, int how, long slots, long tick, long by) {
		if (mode != Mode.WATCHING) {
			return;
		}
		Inventory inv = node.inventory();
		boolean gave = how == 1 && inv != null && any(slots, inv, true);
		boolean freed = how == 2 && inv != null && any(slots, inv, false);
		for (int r = 0; r < routes.size(); r++) {
			Route route = routes.get(r);
			// A machine change may help any route.
			boolean helps = how == 3
					|| gave && route.from() == node.key
					|| freed && route.to() == node.key;
			if (helps && canMove(r, tick, by)) {
				wake(tick, by);
				return;
			}
		}
		// A watched machine may still change later; schedule a wake for that.
		if (node instanceof Machine) {
			scheduleMachineWake(tick, by);
		}
	}

	private boolean canMove(int r, long tick, long by) {
		Route route = routes.get(r);
		Node from = site.node(route.from());
		Node to = site.node(route.to());
		Inventory source = from == null ? null : from.inventory();
		Inventory target = to == null ? null : to.inventory();
		if (source == null || target == null) {
			return false;
		}
		from.syncBefore(tick, by);
		to.syncBefore(tick, by);
		return Transfer.canMove(source, target, filters.get(r));
	}

	private static boolean any(long slots, Inventory inv, boolean extract) {
		// A negative mask means "any slot" and is answered true without checking the inventory.
		if (slots < 0L) {
			return true;
		}
		// The loop visits each set bit from lowest to highest, clearing one bit per pass. Bits
		// beyond the inventory size are ignored.
		for (long rest = slots; rest != 0L; rest &= rest - 1L) {
			int s = Long.numberOfTrailingZeros(rest);
			if (s < inv.size() && (extract ? inv.canExtract(s) : inv.fillable(s))) {
				return true;
			}
		}
		return false;
	}

	void wake(long tick, long by) {
		for (Node node : watching) {
			node.watchers.remove(this);
		}
		watching.clear();
		mode = Mode.AWAKE;
		site.scheduleCycle(this, cycleAfter(tick, by));
	}

	/**
	 * The first cycle tick at or after {@code tick}; when that is {@code tick} itself and this controller's key does
	 * not come after {@code by}, the cycle after it.
	 */
	private long cycleAfter(long tick, long by) {
		long cycle = Math.ceilDiv(tick, (long) CYCLE_TICKS) * CYCLE_TICKS;
		// Equal ticks are ordered by key. If this controller's key is not after by, the tick is
		// taken to be already handled, so the next cycle is used instead. For tick 20 with key <=
		// by, the result is 30.
		return cycle == tick && key <= by ? cycle + CYCLE_TICKS : cycle;
	}

	// --- Actions ----------------------------------------------------------

	/** Adds a route with the next id; ignored once {@value #MAX_ROUTES} routes exist. */
	void addRoute(long from, long to, String filter, int perSecond) {
		if (routes.size() >= MAX_ROUTES) {
			return;
		}
		// perSecond is clamped to 1 through ITEMS_PER_SECOND. Ids keep rising after removals, so a
		// removed id is never handed out again.
		insertRoute(new Route(nextRouteId, from, to, filter, Math.clamp(perSecond, 1, ITEMS_PER_SECOND)));
	}

	void removeRoute(int id) {
		// The loop runs backwards so removing an entry does not skip the next one. routes and
		// filters stay aligned by index.
		for (int i = routes.size() - 1; i >= 0; i--) {
			if (routes.get(i).id() == id) {
				routes.remove(i);
				filters.remove(i);
			}
		}
	}

	// --- Persistence ---------------------------------------------------------------

	@Override
	@Nullable PoweredStore store() {
		return store;
	}

	@Override
	byte type() {
		return TYPE;
	}

	@Override
	void writeState(DataOutput out) throws IOException {
		out.writeLong(store.storedWt());
		out.writeInt(budget);
		out.writeInt(cursor);
		out.writeInt(nextRouteId);
		out.writeInt(routes.size());
		for (Route r : routes) {
			out.writeInt(r.id());
			out.writeLong(r.from());
			out.writeLong(r.to());
			out.writeUTF(r.filter());
			out.writeInt(r.perSecond());
		}
	}

	@Override
	void readState(DataInput in) throws IOException {
		store.setStoredWt(in.readLong());
		budget = in.readInt();
		cursor = in.readInt();
		nextRouteId = in.readInt();
		routes.clear();
		filters.clear();
		int n = in.readInt();
		// insertRoute raises nextRouteId as routes are added, so the saved value is kept here and
		// written back afterwards.
		int next = nextRouteId;
		for (int i = 0; i < n; i++) {
			insertRoute(new Route(in.readInt(), in.readLong(), in.readLong(), in.readUTF(), in.readInt()));
		}
		// Keep the saved next id rather than the one raised by inserting routes.
		nextRouteId = next;
	}
}
