package com.melnevex.tech.sim;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * One automated site: its nodes, its routes, its ledger and its event queue.
 *
 * <p>{@link #advance(long) advance(target)} moves the whole site forward to {@code target},
 * running due events in deterministic order. It runs one of two ways, {@link Mode chosen}
 * where the site is built: the event-driven default, or a reference stepper that ticks
 * every node on every tick.
 */
public final class Site {
    public enum Mode {
        /** Event-driven: cycles are events, queues move in steady-state windows. The default. */
        EVENTS,
        /** Reference stepper: every node ticks on every tick. */
        REFERENCE
    }

    static final int VERSION = 2;

    final long id;
    /**
     * Always wrapped in a {@link CachedCatalog}; {@link #catalog(Catalog)} keeps that true when
     * the catalog is swapped.
     */
    Catalog catalog;

    final Ledger ledger = new Ledger();
    final PowerNet power;
    final Mode mode;

    private final Long2ObjectOpenHashMap<Node> byKey = new Long2ObjectOpenHashMap<>();
    /** Nodes in key order. */
    private Node[] order = new Node[0];

    final EventQueue queue = new EventQueue();
    private long now;
    private long actionSeq;

    // metrics
    private long events;
    private int  pendingActions; // actions still waiting in the queue
    /** Run {@link Ledger#verify} after every dispatched event, period snapshot and reference-stepped tick. */
    public boolean verify;
    /** Use {@link RouteJump}'s closed-form routes. */
    public boolean jumps = true;
    /** Plan {@link PeriodJump} windows when advancing. */
    public boolean periods = true;
    private PeriodJump period;
    private boolean frozen;
    long moved, jumpedCycles, periodTicks, actionsRun;

    static final int ADDED = 1;
    static final int REMOVED = 2;
    static final int ANY = 3;

    public Site(long id, Catalog catalog, PowerNet power, long now, Mode mode) {
        this.id = id;
        this.catalog = CachedCatalog.of(catalog);
        this.power = power;
        this.now = now;
        this.mode = mode;
    }

    public Site(long id, Catalog catalog, PowerNet power, long now) {
        this(id, catalog, power, now, Mode.EVENTS);
    }

    public long id() { return id; }

    /** Swap the catalog this site reads from. */
    public void catalog(Catalog fresh) {
        this.catalog = CachedCatalog.of(fresh);
    }

    public long now() { return now; }
    public Mode mode() { return mode; }
    public Ledger ledger() { return ledger; }
    public PowerNet power() { return power; }
    /** Events dispatched or reference-stepped so far. */
    public long events() { return events; }
    /** Items moved so far. */
    public long movedItems() { return moved; }
    /** Cycles advanced in closed form. */
    public long jumpedCycles() { return jumpedCycles; }
    /** Ticks covered in closed form. */
    public long periodTicks() { return periodTicks; }

    public List<Node> nodes() { return Arrays.asList(order); }
    public @Nullable Node node(long key) { return byKey.get(key); }

    /** Read a node as the given type, synced to {@link #now}. */
    public <T extends Node> T view(long key, Class<T> type) {
        Node n = byKey.get(key);
        if (n == null) throw new IllegalArgumentException("no node " + key);
        n.syncTo(now);
        return type.cast(n);
    }

    public <T extends Node> T view(Node n, Class<T> type) {
        if (n.site != this) throw new IllegalArgumentException("node " + n.key + " is not in site " + id);
        n.syncTo(now);
        return type.cast(n);
    }

    public <T extends Node> T add(T node) {
        insert(node);
        node.bookHoldings(ledger);
        routesChanged = true;
        if (mode == Mode.EVENTS) {
            // Every controller that is not awake wakes: the new node may be somewhere a route looks.
            for (Node other : order) if (other instanceof Controller c && c != node && c.mode != Controller.Mode.AWAKE) {
                c.wake(now, Long.MIN_VALUE);
            }
            if (node instanceof Controller c) scheduleCycle(c, cycleAtOrAfter(now));
        }
        power.changed(this, now);
        return node;
    }

    /**
     * Take a node out. Its holdings leave the ledger through {@link Node#unbookHoldings}, and
     * every controller watching it wakes to see the hole.
     */
    public @Nullable Node remove(long key) {
        Node n = byKey.get(key);
        if (n == null) return null;
        n.syncTo(now);
        n.unbookHoldings(ledger);
        byKey.remove(key);
        int at = 0;
        while (order[at] != n) at++;
        Node[] shrunk = new Node[order.length - 1];
        System.arraycopy(order, 0, shrunk, 0, at);
        System.arraycopy(order, at + 1, shrunk, at, order.length - at - 1);
        order = shrunk;
        // Any queued event for a removed node is a generation bump away from inert.
        n.gen++;
        if (n instanceof Controller c) {
            for (Node to : c.watching) to.watchers.remove(c);
            c.watching.clear();
            // A removed controller is left awake with no cycle scheduled and no watch links, so
            // nothing on the queue or in other nodes still reaches it.
            c.mode = Controller.Mode.AWAKE;
            c.scheduled = Long.MAX_VALUE;
        }
        // The watcher list is copied before clearing, because the wakes below run after this node
        // has left the site.
        List<Controller> waiting = List.copyOf(n.watchers);
        n.watchers.clear();
        n.site = null;
        routesChanged = true;
        if (mode == Mode.EVENTS) for (Controller other : waiting) {
            // A watcher may itself have been removed from this site already; only controllers
            // still here are woken.
            if (other.site == this) other.wake(now, Long.MIN_VALUE);
        }
        power.changed(this, now);
        return n;
    }

    private void insert(Node node) {
        if (node.site != null) throw new IllegalArgumentException("node " + node.key + " is already in a site");
        if (byKey.containsKey(node.key)) throw new IllegalArgumentException("two nodes with key " + node.key);
        node.site = this;
        node.synced = now;
        byKey.put(node.key, node);
        int at = 0;
        while (at < order.length && order[at].key < node.key) at++;
        Node[] grown = new Node[order.length + 1];
        System.arraycopy(order, 0, grown, 0, at);
        grown[at] = node;
        System.arraycopy(order, at, grown, at + 1, order.length - at);
        order = grown;
    }

    // ---- scheduling ----------------------------------------------------------------------------

    /**
     * Schedule an action to apply at the start of {@code tick}. Actions apply before any node
     * ticks that tick — the convention both modes share, so the same schedule means the same
     * thing whichever mode runs it.
     */
    public void schedule(long tick, Action action) {
        if (tick < now) throw new IllegalArgumentException("action at " + tick + " is before now (" + now + ")");
        // Actions use key Long.MIN_VALUE so they sort ahead of every node and power event on the
        // same tick, and the increasing sequence keeps actions on one tick in the order they were
        // scheduled.
        queue.add(new EventQueue.Event(tick, Long.MIN_VALUE, actionSeq++, 2, 0, null, action));
        // This counter lets nextActionTick answer Long.MAX_VALUE without searching the queue when
        // no action is waiting.
        pendingActions++;
    }

    /** Apply an action now — before any tick of the next advance. */
    public void act(Action action) { schedule(now, action); }

    /** Apply an action immediately at {@link #now}, without queueing it. */
    public void actNow(Action action) {
        apply(action, now);
        events++;
    }

    /** Whether the site is frozen. */
    public boolean frozen() { return frozen; }

    /** Settle every node, then stop simulating: later advances only move time forward. */
    public void freeze() {
        settle();
        frozen = true;
    }

    // ---- advancing --------------------------------------------------------------------------------

    /** Advance to {@code target}; a no-op when already there. */
    public void advance(long to) {
        if (to < now) throw new IllegalArgumentException("cannot go back from " + now + " to " + to);
        if (frozen) {
            // Nothing happens inside a freeze: only every node's watermark moves to the target.
            for (Node n : order) n.synced = Math.max(n.synced, to);
            now = to;
            return;
        }
        if (mode == Mode.REFERENCE) {
            step(to);
            return;
        }
        // Route jumps read the horizon so they never carry a controller past this advance's
        // target.
        horizon = to;
        period = periods ? PeriodJump.plan(this, now, to) : null;
        while (true) {
            long next = queue.peekTick();
            // Settle a snapshot only when it both falls inside this advance and comes due before
            // the next queued event — otherwise apply the event first: a snapshot taken earlier
            // would read the site before that event has touched it.
            if (period != null && period.nextSnap < to && period.nextSnap <= next) {
                // Cap the window at the next feed change and the next action.
                long limit = Math.min(to, Math.min(nextActionTick(), power.nextChange(period.nextSnap)));
                period.at(this, period.nextSnap, limit);
                if (verify) ledger.verify(this);
                continue;
            }
            // Events exactly at the target are left queued; they belong to the next advance, which
            // starts from that tick.
            if (next >= to) break;
            var e = queue.poll();
            switch (e.kind()) {
                case 1 -> {
                    if (e.gen() != e.node().gen) continue; // superseded, or the node is gone
                    ((Controller) e.node()).onCycle(e.tick());
                }
                case 3 -> {
                    // A stale generation, or a net that is not a WireNet, is skipped.
                    if (!(power instanceof WireNet wire) || e.gen() != wire.gen) continue;
                    power.onEvent(this, e.tick());
                }
                default -> {
                    pendingActions--;
                    apply(e.action(), e.tick());
                }
            }
            events++;
            if (verify) ledger.verify(this);
        }
        period = null;
        now = to;
    }

    public void advanceBy(long ticks) { advance(now + ticks); }

    /**
     * The reference stepper: every node, every tick. Queued actions apply first each tick,
     * power markers fire in key order between the nodes, and nothing jumps.
     */
    private void step(long to) {
        for (long t = now; t < to; t++) {
            // Actions run before any node on the tick, matching the event mode, where their
            // minimum key puts them first in the queue.
            while (queue.peekTick() == t && queue.peekKey() == Long.MIN_VALUE) {
                pendingActions--;
                apply(queue.poll().action(), t);
                events++;
            }
            // A marker fires before the first node whose key is above its own.
            for (Node n : order) {
                while (queue.peekTick() == t && queue.peekKey() < n.key) referencePower(queue.poll(), t);
                n.referenceTick(t);
            }
            while (queue.peekTick() == t) referencePower(queue.poll(), t);
            // Each reference-stepped node tick counts as one event.
            events += order.length;
            if (verify) ledger.verify(this);
        }
        now = to;
    }

    /** Apply a power marker the reference stepper took off the queue, if it is still current. */
    private void referencePower(EventQueue.Event e, long t) {
        if (e.kind() == 3 && power instanceof WireNet wire && e.gen() == wire.gen) {
            power.onEvent(this, t);
            events++;
        }
    }

    // ---- settling, shifting and persisting --------------------------------------------------------------

    /** Bring every node to {@link #now}. */
    public void settle() { settleTo(now); }

    /** As {@link #settle}, but to an explicit tick. */
    void settleTo(long tick) {
        for (Node n : order) n.syncTo(tick);
    }

    /**
     * Shift every absolute tick this site holds — node watermarks, scheduled cycles and the
     * queued node events — by {@code by}.
     */
    void shiftTime(long by) {
        for (Node n : order) {
            n.synced += by;
            // Long.MAX_VALUE marks "no cycle scheduled" and must not be shifted, or it would
            // overflow.
            if (n instanceof Controller c && c.scheduled != Long.MAX_VALUE) c.scheduled += by;
        }
        queue.shiftNodeEvents(by);
    }

    // ---- scheduling primitives for the node types --------------------------------------------------------

    /** Queue a power-net event at {@code tick}, ordered by {@code key}. */
    void schedulePower(long tick, long key, int gen) {
        queue.add(new EventQueue.Event(tick, key, 0, 3, gen, null, null));
    }

    /** Queue a controller's next cycle; a controller holds exactly one at a time. */
    void scheduleCycle(Controller controller, long tick) {
        // The generation bump invalidates any earlier queued cycle, which keeps a controller to
        // one live cycle event.
        controller.gen++;
        controller.scheduled = tick;
        queue.add(new EventQueue.Event(tick, controller.key, 0, 1, controller.gen, controller, null));
    }

    // ---- reactivity ------------------------------------------------------------------------------------

    /**
     * Stored-item movement or another change at {@code node}: poke every controller watching
     * it. No-op in reference mode — the stepper consults nothing.
     */
    void changed(Node node, long tick, long by, int how, long slots) {
        if (mode != Mode.EVENTS) return;
        // A change at a controller may have changed its routes, so the route-end counts are marked
        // for a rebuild.
        routesChanged |= node instanceof Controller;
        int n = node.watchers.size();
        if (n == 0) return;
        // A single watcher is poked directly, skipping the array copy.
        if (n == 1) { node.watchers.get(0).poke(node, how, slots, tick, by); return; }
        // Copy: a poke may change the watcher list while it is iterated.
        for (Controller c : node.watchers.toArray(new Controller[0])) {
            c.poke(node, how, slots, tick, by);
        }
    }

    /** Jump a controller's routes, no further than the advance target or the next period snapshot. */
    long jumpRoutes(Controller controller, long next) {
        // Stopping at the next snapshot keeps a jump from carrying state past the point the period
        // window reads.
        long limit = period == null ? horizon() : Math.min(horizon(), period.nextSnap);
        return RouteJump.jump(this, controller, next, limit);
    }

    long nextActionTick() { return pendingActions == 0 ? Long.MAX_VALUE : queue.nextActionTick(); }

    // route ends per key, rebuilt only when routesChanged is set
    private final Long2IntOpenHashMap routeEnds = new Long2IntOpenHashMap();
    boolean routesChanged = true;

    /** How many route ends, across all controllers, sit at {@code key}. */
    int routeEnds(long key) {
        if (routesChanged) {
            routeEnds.clear();
            for (Node n : order) if (n instanceof Controller c) for (Route r : c.routes) {
                // A route whose two ends share a key counts twice at that key.
                routeEnds.addTo(r.from(), 1);
                routeEnds.addTo(r.to(), 1);
            }
            routesChanged = false;
        }
        return routeEnds.get(key);
    }

    private long horizon = Long.MAX_VALUE;
    private long horizon() { return horizon; }

    /**
     * Rounds up to the next multiple of 10, for example 23 gives 30 and 30 stays 30; Math.ceilDiv
     * rounds negative ticks toward positive infinity as well.
     */
    static long cycleAtOrAfter(long tick) { return Math.ceilDiv(tick, 10) * 10L; }

    private void apply(Action action, long tick) {
        actionsRun++;
        Node node = byKey.get(action.target());
        if (node == null) return; // an action on a removed node does nothing
        // The target is brought to the action's tick first, so whatever it did before that tick is
        // settled under its old state.
        node.syncTo(tick);
        switch (action) {
            case Action.Put a -> put(node, a.slot(), a.item(), a.count());
            case Action.Take a -> take(node, a.slot(), a.count());
            case Action.SetRecipe a -> {
                // Programming an unknown recipe is rejected like a put: the machine stands on
                // its old recipe instead of setting to one that can never run.
                FormerRecipe recipe = catalog.formerRecipe(a.recipe());
                if (node instanceof Former f && recipe != null) f.selectRecipe(recipe);
            }
            case Action.SetAvailable a -> {
                if (node instanceof Port p) p.available = a.available();
            }
            case Action.SetSupply a -> power.setSupply(node.key, a.milliwatts());
            case Action.AddRoute a -> {
                if (node instanceof Controller c) c.addRoute(a.from(), a.to(), a.filter(), a.perSecond());
            }
            case Action.RemoveRoute a -> {
                if (node instanceof Controller c) c.removeRoute(a.routeId());
            }
            case Action.SetEnabled a -> { if (node instanceof Furnace f) f.enabled = a.enabled(); }
            case Action.SelectBlueprint a -> {
                // A blueprint we do not know is rejected like a put: the lab keeps what it had
                // — except the empty key, which deselects.
                if (node instanceof Lab lab && (a.blueprint().isEmpty()
                        || catalog.blueprint(a.blueprint()) != null)) lab.select(a.blueprint());
            }
            case Action.StartRebuild a -> { if (node instanceof Furnace f) f.startRebuild(a.ticks()); }
            case Action.SetStored a -> setStored(node, a.milliwattTicks());
        }
        switch (action) {
            // Puts and takes pass the single touched slot as a bit mask; every other action passes
            // -1, which flags every slot as changed.
            case Action.Put p  -> changed(node, tick, Long.MIN_VALUE, ADDED, Transfer.bit(p.slot()));
            case Action.Take t -> changed(node, tick, Long.MIN_VALUE, REMOVED, Transfer.bit(t.slot()));
            default            -> changed(node, tick, Long.MIN_VALUE, ANY, -1);
        }
        // An action on a controller wakes it to re-plan.
        if (mode == Mode.EVENTS && node instanceof Controller c) c.wake(tick, Long.MIN_VALUE);
        power.changed(this, tick);
    }

    /** Direct energy placement, bounded and ledgered. */
    private void setStored(Node node, long milliwattTicks) {
        long before = node.energyWt();
        switch (node) {
            case Generator g -> g.stored = Math.clamp(milliwattTicks, 0L, Generator.capacityWt());
            case Bank b      -> b.stored = Math.clamp(milliwattTicks, 0L, Bank.capacityWt());
            case Lab l       -> l.stored = Math.clamp(milliwattTicks, 0L, l.energyCapacityWt());
            // every other energy node keeps its direct setter behind the store view
            default          -> {
                PoweredStore store = node.store();
                if (store == null) return;
                store.setStoredWt(milliwattTicks);
            }
        }
        // Only the change actually applied after clamping reaches the ledger, so a request beyond
        // capacity books just what fits.
        ledger.energyPlaced(node.energyWt() - before);
    }

    private void put(Node node, int slot, String item, int count) {
        SlotArray slots = node.slots();
        if (slots == null || slot < 0 || slot >= slots.size() || count <= 0) return;
        if (!slots.isEmpty(slot) && !item.equals(slots.item(slot))) return; // rejected, not replaced
        // The amount is capped by the item's slot capacity; anything beyond that is dropped and
        // never booked.
        int n = Math.min(count, catalog.slotCapacity(item) - slots.count(slot));
        if (n <= 0) return;
        slots.grow(slot, item, n);
        // Port contents are kept out of the ledger on both put and take.
        if (!(node instanceof Port)) ledger.item(item, 0, n);
    }

    private void take(Node node, int slot, int count) {
        SlotArray slots = node.slots();
        if (slots == null || slot < 0 || slot >= slots.size() || count <= 0 || slots.isEmpty(slot)) return;
        String item = slots.item(slot);
        int n = Math.min(count, slots.count(slot));
        slots.shrink(slot, n);
        if (!(node instanceof Port)) ledger.item(item, 1, n);
    }

    // ---- persistence -------------------------------------------------------------------------------------------

    public void write(DataOutput out) throws IOException {
        // Nodes are settled first so the bytes hold state at now, not at lagging watermarks.
        settle();
        out.writeInt(VERSION);
        out.writeLong(id);
        out.writeLong(now);
        out.writeLong(actionSeq);
        out.writeBoolean(frozen);
        out.writeByte(power.type());
        power.write(out);
        ledger.write(out);
        out.writeInt(order.length);
        for (Node n : order) {
            out.writeByte(n.type());
            out.writeLong(n.key);
            n.writeState(out);
        }
        // pending actions only: cycles are not saved, they are rebuilt on read
        List<EventQueue.Event> actions = queue.actions();
        out.writeInt(actions.size());
        for (var e : actions) {
            out.writeLong(e.tick());
            out.writeLong(e.seq());
            Action.write(e.action(), out);
        }
    }

    /** The mode is a property of what you run, not of the bytes: same state, either mode. */
    public static Site read(DataInput in, Catalog catalog, Mode mode) throws IOException {
        int version = in.readInt();
        if (version != VERSION) throw new IOException("factory site version " + version + ", expected " + VERSION);
        long id = in.readLong();
        long now = in.readLong();
        long actionSeq = in.readLong();
        boolean frozen = in.readBoolean();
        PowerNet power = PowerNet.create(in.readByte());
        power.read(in);
        Site site = new Site(id, catalog, power, now, mode);
        site.actionSeq = actionSeq;
        site.frozen = frozen;
        site.ledger.read(in);
        int nodes = in.readInt();
        for (int i = 0; i < nodes; i++) {
            byte type = in.readByte();
            long key = in.readLong();
            Node node = switch (type) {
                case 1 -> new Buffer(key, 0);
                case 2 -> new Port(key, 0, false);
                case 3 -> new Former(key, null);
                // A furnace reads three constructor values before its state, so write must emit
                // them inside writeState in this same order.
                case 4 -> new Furnace(key, in.readInt(), in.readInt(), in.readLong());
                case 5 -> new Controller(key);
                case 6 -> new Generator(key);
                case 7 -> new Bank(key);
                case 8 -> new Lab(key);
                default -> throw new IOException("unknown node type " + type);
            };
            // Inserting puts each node in key order and marks it synced at the saved now.
            site.insert(node); // key order is the write order too
            node.readState(in);
        }
        int actions = in.readInt();
        for (int i = 0; i < actions; i++) {
            long tick = in.readLong();
            long seq = in.readLong();
            // The saved sequence numbers are kept, so actions on the same tick still run in their
            // original order.
            site.queue.add(new EventQueue.Event(tick, Long.MIN_VALUE, seq, 2,
                    0, null, Action.read(in)));
            site.pendingActions++;
        }
        if (mode == Mode.EVENTS) for (Node n : site.order) if (n instanceof Controller c) {
            // Rebuild each controller's cycle.
            site.scheduleCycle(c, cycleAtOrAfter(now));
        }
        site.power.changed(site, now);
        return site;
    }

    public byte[] toBytes() {
        try {
            var bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes));
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Site fromBytes(byte[] bytes, Catalog catalog, Mode mode) {
        try {
            return read(new DataInputStream(new ByteArrayInputStream(bytes)), catalog, mode);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String hash() {
        try {
            // The digest covers the full written form, so two sites agree on the hash only when
            // their saved state is identical, settlement included.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(toBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- comparison support ----------------------------------------------------------------------------------------

    /** One node's complete stored state as hex, synced to its site's now if it has one. */
    public static String state(Node node) {
        Site site = node.site;
        if (site != null) node.syncTo(site.now);
        try {
            var bytes = new ByteArrayOutputStream();
            var out = new DataOutputStream(bytes);
            out.writeByte(node.type());
            node.writeState(out);
            return HexFormat.of().formatHex(bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
