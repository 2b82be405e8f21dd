/*
 * Simulates one electrical network using numbers only. Sources, storage banks and loads are held
 * as records, and their changing amounts live in one flat long array: stored energy, burn ticks,
 * items, fuel units and bank charge. Only one node delivers at a time. This owner is the
 * lowest-keyed source that still has fuel or charge, else the lowest-keyed bank that can
 * discharge, and it acts every CYCLE ticks on the phase given by its key. Each delivery has
 * CircuitSolver split current among loads and banks, then settles energy into the stores and a
 * Ledger. advance batches runs of identical deliveries by extrapolating the per-delivery change
 * while a feature vector stays equal, and it emits merged Segments.
 */
package com.melnevex.tech.electricity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/// Exact, state-only model of one electrical network; methods never scan blocks.
public final class PowerNet {
    /**
     * Every per-delivery energy in this class is a per-tick power multiplied by this.
     */
    public static final int CYCLE = 5;

    /**
     * Energy is kept in milliwatt-ticks, twenty per millijoule as every conversion here uses, so
     * capacity * 20 is the full level.
     */
    public record Store(long capacityMillijoules, long milliwattTicks) {
        public Store {
            if (capacityMillijoules <= 0) {
                throw new IllegalArgumentException("capacity must be positive");
            }
            // Out-of-range amounts are clamped, not rejected: -5 becomes 0, and anything above
            // capacity * 20 becomes capacity * 20.
            milliwattTicks = Math.clamp(milliwattTicks, 0L, capacityMillijoules * 20L);
        }
        public static Store ofMillijoules(long capacityMillijoules, long storedMillijoules) {
            // Clamps in millijoules first, so ofMillijoules(100, 150) stores 2000 milliwatt-ticks.
            return new Store(capacityMillijoules, Math.clamp(storedMillijoules, 0L, capacityMillijoules) * 20L);
        }
        /**
         * Integer division rounds down, so 39 milliwatt-ticks read as 1 millijoule.
         */
        public long millijoules() { return milliwattTicks / 20L; }
        public boolean full() { return milliwattTicks >= capacityMillijoules * 20L; }
        public boolean empty() { return milliwattTicks == 0; }
    }

    public sealed interface Fuel permits Burner, OnDemand {}
    /**
     * burnTicks is what remains of the lit item, items counts unlit items, and itemTicks is the
     * burn time one item adds when lit.
     */
    public record Burner(long generationMilliwatts, int burnTicks, int itemTicks, int items) implements Fuel {
        public Burner {
            if (generationMilliwatts < 0 || burnTicks < 0 || itemTicks < 0 || items < 0) {
                throw new IllegalArgumentException("negative fuel");
            }
        }
    }
    /**
     * Units are drawn per delivery, at most maxUnitsPerCycle of them, each worth
     * millijoulesPerUnit.
     */
    public record OnDemand(long millijoulesPerUnit, int maxUnitsPerCycle, long units) implements Fuel {
        public OnDemand {
            if (millijoulesPerUnit <= 0 || maxUnitsPerCycle < 0 || units < 0) {
                throw new IllegalArgumentException("bad fuel");
            }
        }
    }

    /**
     * maxMilliamps caps the source's own output current, whether it is burning or running from its
     * buffer.
     */
    public record Source(long key, int millivolts, int maxMilliamps, Store store, Fuel fuel) {
        public Source {
            if (millivolts <= 0 || maxMilliamps < 0) {
                throw new IllegalArgumentException("bad source " + key);
            }
        }
    }
    /**
     * chargeMilliamps caps current taken in and dischargeMilliamps caps current given out;
     * millivolts also sets the bank's equivalent resistance.
     */
    public record Storage(long key, int millivolts, int chargeMilliamps, int dischargeMilliamps, Store store) {
        public Storage {
            if (millivolts <= 0 || chargeMilliamps < 0 || dischargeMilliamps < 0) {
                throw new IllegalArgumentException("bad bank " + key);
            }
        }
    }
    /**
     * A load with zero resistance or zero requested current does not count as demand.
     */
    public record Load(long key, int resistanceMilliohms, int requestedMilliamps) {}

    // Grid-wide wire capacity and effective resistance.
    public record Wiring(int capacityMilliamps, int resistanceMilliohms) {
        public static Wiring of(SourceNetwork.Network network) {
            return new Wiring(network.capacityMa(), network.resistanceMohm());
        }
    }

    /**
     * 24 V, up to 4 A, a 96000 mJ buffer and 96000 mW while burning; the last three arguments seed
     * the burner's state.
     */
    public static Source coalGenerator(long key, long storedMilliwattTicks, int burnTicks, int itemTicks, int items) {
        return new Source(key, 24_000, 4_000, new Store(96_000, storedMilliwattTicks),
                new Burner(96_000, burnTicks, itemTicks, items));
    }

    /**
     * 24 V, up to 10 A, a 48000 mJ buffer; each steam unit is 400 mJ, and at most 150 units are
     * taken per delivery.
     */
    public static Source steamTurbine(long key, long storedMilliwattTicks, long steam) {
        return new Source(key, 24_000, 10_000, new Store(48_000, storedMilliwattTicks),
                new OnDemand(400, 150, steam));
    }

    /**
     * 24 V, charges at up to 2 A, discharges at up to 4 A, and holds up to 200,000,000 mJ.
     */
    public static Storage batteryBank(long key, long storedMilliwattTicks) {
        return new Storage(key, 24_000, 2_000, 4_000, new Store(200_000_000L, storedMilliwattTicks));
    }

    /// Energy accounting in milliwatt-ticks.
    public record Ledger(long generated, long delivered, long stored, long wireLoss, long overflow, long unpaid) {
        public static final Ledger ZERO = new Ledger(0, 0, 0, 0, 0, 0);
        /**
         * Zero when every generated or unpaid milliwatt-tick is accounted for as delivered,
         * stored, lost in the wire or overflowed; stored is negative while stores drain.
         */
        public long imbalance() { return generated + unpaid - delivered - stored - wireLoss - overflow; }
        public Ledger plus(Ledger o) {
            return new Ledger(generated + o.generated, delivered + o.delivered, stored + o.stored,
                    wireLoss + o.wireLoss, overflow + o.overflow, unpaid + o.unpaid);
        }
        /**
         * Accounts a batch of identical deliveries in one step.
         */
        public Ledger times(long k) {
            return new Ledger(generated * k, delivered * k, stored * k, wireLoss * k, overflow * k, unpaid * k);
        }
    }

    /**
     * One delivery's effect: supplies by stable key to loads, to charging banks and from
     * discharging banks, the summary handed to SourceNetwork, and its energy Ledger.
     */
    public record Delivery(
            long owner,
            Map<Long, ElectricSupply> loads,
            Map<Long, ElectricSupply> charges,
            Map<Long, ElectricSupply> discharges,
            SourceNetwork.Delivered shown,
            Ledger ledger
    ) {
        public boolean idle() {
            // add drops idle deliveries, so they never appear in a Segment.
            return loads.isEmpty() && charges.isEmpty() && discharges.isEmpty() && ledger.equals(Ledger.ZERO);
        }
    }

    /// Ticks `firstTick, firstTick+5, ..., lastTick()` all delivered `delivery`; `count >= 1`.
    public record Segment(long firstTick, long count, Delivery delivery) {
        /**
         * Example: firstTick 7 and count 3 give 17.
         */
        public long lastTick() { return firstTick + (count - 1) * CYCLE; }
    }

    // A node delivers on its phase, derived from its key (`floorMod(key, 5)`).
    public static int phase(long key) { return (int) Math.floorMod(key, (long) CYCLE); }

    /// Deliveries with `after < tick <= to`.
    public static long deliveries(int phase, long after, long to) {
        if (to <= after) {
            return 0;
        }
        // Floors both ends onto the phase. With phase 2, after 0 and to 12, the result is
        // floorDiv(10, 5) - floorDiv(-2, 5) = 2 - (-1) = 3, namely ticks 2, 7 and 12; floorDiv
        // keeps negative ticks right.
        return Math.floorDiv(to - phase, CYCLE) - Math.floorDiv(after - phase, CYCLE);
    }

    /// First delivery tick strictly after `after` on `phase`.
    public static long nextTickOn(int phase, long after) {
        // Example: phase 2 after 7 gives 8 + floorMod(-6, 5) = 12. If after + 1 is itself on the
        // phase, it is returned.
        return after + 1 + Math.floorMod(phase - (after + 1), CYCLE);
    }

    /**
     * Deliveries are only run strictly after this tick.
     */
    private long tick;
    private Wiring wiring;
    private Source[] sources = new Source[0];
    private Storage[] storages = new Storage[0];
    private final TreeMap<Long, Load> loads = new TreeMap<>();
    /**
     * Source i uses slot 3i for stored milliwatt-ticks, 3i+1 for burn ticks left or fuel units,
     * and 3i+2 for unlit items (unused by OnDemand); bank k uses slot 3n+k, where n is the source
     * count. The records in sources and storages supply only fixed parameters.
     */
    private long[] vars = new long[0];
    /**
     * Node indices per phase, in ascending key order; indices below the source count are sources
     * and the rest are banks.
     */
    private int[][] byPhase = new int[CYCLE][];
    /**
     * Running total of every delivery applied by advance; next() leaves it untouched.
     */
    private Ledger ledger = Ledger.ZERO;

    public PowerNet(Wiring wiring, Collection<Source> sources, Collection<Storage> storages, Collection<Load> machines, long tick) {
        this.wiring = wiring;
        this.tick = tick;
        // Loads are stored before rebuild so it can reject a bank whose key is a load; for
        // duplicate load keys, the last one wins.
        machines.forEach(load -> this.loads.put(load.key(), load));
        rebuild(List.copyOf(sources), List.copyOf(storages));
    }

    public long tick() { return tick; }
    public Wiring wiring() { return wiring; }
    public Ledger ledger() { return ledger; }

    public List<Load> loads() { return List.copyOf(loads.values()); }
    /**
     * Rebuilt from vars, so stored energy and fuel are current rather than the values first passed
     * in.
     */
    public List<Source> sources() {
        var out = new ArrayList<Source>(sources.length);
        for (int i = 0; i < sources.length; i++) {
            out.add(sourceNow(i));
        }
        return out;
    }
    public List<Storage> storages() {
        var out = new ArrayList<Storage>(storages.length);
        for (int k = 0; k < storages.length; k++) {
            out.add(storageNow(k));
        }
        return out;
    }

    /// Stable key of the active owner, or `Long.MIN_VALUE` when nothing can serve.
    public long owner() {
        // Returns a key, not an index, because indices shift on every rebuild.
        int o = owner(vars);
        return o < 0 ? Long.MIN_VALUE : key(o);
    }

    /// Next delivery tick; `Long.MAX_VALUE` when nothing is active.
    public long nextDeliveryTick() {
        int o = owner(vars);
        if (o < 0) {
            return Long.MAX_VALUE;
        }
        // The owner cannot change without a delivery, so its next phase tick is the next delivery.
        return nextTickOn(phase(key(o)), tick);
    }

    /// The next delivery's coupled movement.
    public @Nullable Delivery next() {
        int o = owner(vars);
        // Runs on a copy of vars, so neither the state nor the ledger moves.
        return o < 0 ? null : deliver(vars.clone(), o).delivery();
    }

    /// First future tick whose owner or delivered result differs from the current tick.
    public long nextEventTick() {
        int o = owner(vars);
        if (o < 0) {
            return Long.MAX_VALUE;
        }
        long first = nextTickOn(phase(key(o)), tick);
        // run counts how many deliveries from first repeat the same step, so the first differing
        // one falls at first + count * CYCLE. The limit keeps that sum from overflowing long.
        Run run = run(o, Long.MAX_VALUE / CYCLE - (first / CYCLE) - 1);
        return run.forever ? Long.MAX_VALUE : first + run.count * CYCLE;
    }

    /// Constant spans as `(firstTick, count, delivery)`, in tick order; idle spans are omitted.
    public List<Segment> advance(long toTick) {
        var out = new ArrayList<Segment>();
        // Each pass batches identical deliveries, then runs one delivery tick singly.
        while (tick < toTick) {
            int o = owner(vars);
            if (o < 0) {
                break;
            }
            long first = nextTickOn(phase(key(o)), tick);
            if (first > toTick) {
                break;
            }
            // Further delivery ticks on this phase up to toTick: first 12 and toTick 30 give 3
            // (17, 22 and 27).
            long more = (toTick - first) / CYCLE;
            if (more > 0) {
                Run run = run(o, more);
                // The batch covers ticks first through first + (count - 1) * CYCLE, and its
                // per-delivery state change is applied count times.
                if (run.count > 0) {
                    for (int j = 0; j < vars.length; j++) {
                        vars[j] += run.count * run.delta[j];
                    }
                    ledger = ledger.plus(run.step.ledger().times(run.count));
                    add(out, first, run.count, run.step.delivery());
                    // Moves to the first tick the batch did not cover; this stays at most toTick
                    // because count <= more.
                    first += run.count * CYCLE;
                }
            }
            // The tick at first is delivered node by node, so any owner change the batch stopped
            // short of is handled exactly.
            runTick(first, out);
            tick = first;
        }
        // If the loop stops early, because there is no owner or the next delivery lies past
        // toTick, the clock still reaches toTick.
        tick = Math.max(tick, toTick);
        return out;
    }

    /// Replaces the load attached to a key.
    public void putLoad(Load load) {
        // Only bank keys are refused; a load may share a key with a source.
        if (storageIndex(load.key()) >= 0) {
            throw new IllegalArgumentException("a bank is not a load: " + load.key());
        }
        loads.put(load.key(), load);
    }

    public void removeLoad(long key) { loads.remove(key); }

    /// Inserts a source, replacing any source with the same key.
    public void putSource(Source source) {
        // Starts from the current snapshot, so the stored energy and fuel of every other node
        // carry across the rebuild.
        var s = new ArrayList<>(sources());
        s.removeIf(x -> x.key() == source.key());
        s.add(source);
        rebuild(s, storages());
    }

    public void putStorage(Storage storage) {
        var s = new ArrayList<>(storages());
        s.removeIf(x -> x.key() == storage.key());
        s.add(storage);
        // rebuild refuses the bank if a load already uses its key.
        rebuild(sources(), s);
    }

    /**
     * Removes the source or bank with this key; loads are removed through removeLoad.
     */
    public void remove(long key) {
        var s = new ArrayList<>(sources());
        var b = new ArrayList<>(storages());
        s.removeIf(x -> x.key() == key);
        b.removeIf(x -> x.key() == key);
        rebuild(s, b);
    }

    /**
     * Used from the next delivery on; state arrays are untouched.
     */
    public void setWiring(Wiring wiring) { this.wiring = wiring; }

    /**
     * Every check runs before any field is assigned, so a thrown exception leaves the net as it
     * was. Node indices then follow key order: sources first, then banks.
     */
    private void rebuild(List<Source> newSources, List<Storage> newStorages) {
        var keys = new HashSet<Long>();
        for (var s : newSources) {
            if (!keys.add(s.key())) {
                throw new IllegalArgumentException("two nodes share key " + s.key());
            }
        }
        for (var s : newStorages) {
            if (!keys.add(s.key())) {
                throw new IllegalArgumentException("two nodes share key " + s.key());
            }
            if (loads.containsKey(s.key())) {
                throw new IllegalArgumentException("a bank is not a load: " + s.key());
            }
        }
        sources = newSources.stream().sorted(Comparator.comparingLong(Source::key)).toArray(Source[]::new);
        storages = newStorages.stream().sorted(Comparator.comparingLong(Storage::key)).toArray(Storage[]::new);
        var n = sources.length;
        vars = new long[3 * n + storages.length];
        for (int i = 0; i < n; i++) {
            vars[3 * i] = sources[i].store().milliwattTicks();
            switch (sources[i].fuel()) {
                case Burner b -> { vars[3 * i + 1] = b.burnTicks(); vars[3 * i + 2] = b.items(); }
                // OnDemand leaves slot 3i+2 at zero.
                case OnDemand d -> vars[3 * i + 1] = d.units();
            }
        }
        for (int k = 0; k < storages.length; k++) {
            vars[3 * n + k] = storages[k].store().milliwattTicks();
        }
        var phases = new ArrayList<List<Integer>>();
        for (int p = 0; p < CYCLE; p++) {
            phases.add(new ArrayList<>());
        }
        var all = new ArrayList<Integer>();
        for (int i = 0; i < n + storages.length; i++) {
            all.add(i);
        }
        // Sorting by key puts each phase list in key order, which is the order runTick tries nodes
        // that share a phase.
        all.sort(Comparator.comparingLong(this::key));
        for (int node : all) {
            phases.get(phase(key(node))).add(node);
        }
        for (int p = 0; p < CYCLE; p++) {
            byPhase[p] = phases.get(p).stream().mapToInt(Integer::intValue).toArray();
        }
    }

    private Source sourceNow(int i) {
        var s = sources[i];
        Fuel fuel = switch (s.fuel()) {
            // Casts back to int, since these counts began as int fields.
            case Burner b -> new Burner(b.generationMilliwatts(), (int) vars[3 * i + 1], b.itemTicks(), (int) vars[3 * i + 2]);
            case OnDemand d -> new OnDemand(d.millijoulesPerUnit(), d.maxUnitsPerCycle(), vars[3 * i + 1]);
        };
        return new Source(s.key(), s.millivolts(), s.maxMilliamps(), new Store(s.store().capacityMillijoules(), vars[3 * i]), fuel);
    }

    private Storage storageNow(int k) {
        var s = storages[k];
        return new Storage(s.key(), s.millivolts(), s.chargeMilliamps(), s.dischargeMilliamps(),
                new Store(s.store().capacityMillijoules(), vars[3 * sources.length + k]));
    }

    private long key(int node) {
        return node < sources.length ? sources[node].key() : storages[node - sources.length].key();
    }

    private int storageIndex(long key) {
        for (int k = 0; k < storages.length; k++) {
            if (storages[k].key() == key) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Drops the fraction of a millijoule, so the current helpers below only spend whole
     * millijoules.
     */
    private static long mj(long milliwattTicks) { return milliwattTicks / 20L; }

    private static int canGive(Storage s, long mwt, int mv) {
        if (mv <= 0) {
            return 0;
        }
        // The current a bank can sustain for one delivery at mv is energy times 1000 over (CYCLE *
        // mv). Example: 1000 mJ is 20000 milliwatt-ticks, and at 24000 mV that gives 20000 * 1000
        // / 120000 = 166 mA, which is then capped by dischargeMilliamps.
        return (int) Math.clamp(mj(mwt) * 20L * 1_000 / ((long) CYCLE * mv), 0L, s.dischargeMilliamps());
    }

    private static int requested(Storage s, long mwt, int mv) {
        long room = s.store().capacityMillijoules() - mj(mwt);
        if (room <= 0) {
            return 0;
        }
        // The same conversion applied to the free room; a non-positive mv counts as 1.
        return (int) Math.min(s.chargeMilliamps(),
                room * 20L * 1_000 / ((long) CYCLE * Math.max(1, mv)));
    }

    private static int resistance(Storage s, long mwt) {
        int ma = requested(s, mwt, s.millivolts());
        // Ohm's law at the bank's own voltage: 24000 mV at 2000 mA gives 12000 milliohms, and a
        // full bank reports 0.
        return ma <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, s.millivolts() * 1_000L / ma);
    }

    private static int affordable(Source s, long mwt) {
        // The same conversion as canGive, applied to the source's buffer and capped by
        // maxMilliamps.
        return (int) Math.clamp(mj(mwt) * 20L * 1_000 / ((long) CYCLE * s.millivolts()), 0L, s.maxMilliamps());
    }

    private static int payable(Source s, OnDemand d, long mwt, long units) {
        long paid = mj(mwt) * 20L
                + Math.clamp(units, 0L, d.maxUnitsPerCycle()) * d.millijoulesPerUnit() * 20L;
        return (int) Math.clamp(paid * 1_000 / ((long) CYCLE * s.millivolts()), 0L, s.maxMilliamps());
    }

    private boolean sourceEnabled(int i, long[] v) {
        // A burner counts as enabled while burning, while it can light an item, or while its
        // buffer holds energy.
        return switch (sources[i].fuel()) {
            case Burner b -> v[3 * i + 1] > 0
                    || v[3 * i + 2] > 0 && b.itemTicks() > 0
                    || v[3 * i] > 0;
            case OnDemand d -> v[3 * i + 1] > 0 || v[3 * i] > 0;
        };
    }

    /**
     * Sources always take precedence over banks, and within each group the lowest key wins,
     * because both arrays are key-sorted.
     */
    private int owner(long[] v) {
        for (int i = 0; i < sources.length; i++) {
            if (sourceEnabled(i, v)) {
                return i;
            }
        }
        var n = sources.length;
        for (int k = 0; k < storages.length; k++) {
            if (canGive(storages[k], v[3 * n + k], storages[k].millivolts()) > 0) {
                return n + k;
            }
        }
        return -1;
    }

    private int millivolts(int node) {
        return node < sources.length ? sources[node].millivolts() : storages[node - sources.length].millivolts();
    }

    /**
     * A bank's requested current is judged at the delivering voltage, but its resistance at its
     * own voltage, matching what pool passes to CircuitSolver.
     */
    private boolean hasDemand(long[] v, int mv) {
        for (var l : loads.values()) {
            if (l.resistanceMilliohms() > 0 && l.requestedMilliamps() > 0) {
                return true;
            }
        }
        var n = sources.length;
        for (int k = 0; k < storages.length; k++) {
            var mwt = v[3 * n + k];
            if (resistance(storages[k], mwt) > 0 && requested(storages[k], mwt, mv) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Totals for a single delivery. sent is energy put on the wire and received is what reached
     * loads and banks, so their difference becomes wireLoss; took records the OnDemand units used.
     */
    private static final class Step {
        final long owner;
        final TreeMap<Long, ElectricSupply> loads = new TreeMap<>();
        final TreeMap<Long, ElectricSupply> charges = new TreeMap<>();
        final TreeMap<Long, ElectricSupply> discharges = new TreeMap<>();
        SourceNetwork.Delivered shown = SourceNetwork.Delivered.NONE;
        long generated;
        long delivered;
        long stored;
        long overflow;
        long unpaid;
        long sent;
        long received;
        long took;

        Step(long owner) { this.owner = owner; }
        Ledger ledger() { return new Ledger(generated, delivered, stored, sent - received, overflow, unpaid); }
        Delivery delivery() { return new Delivery(owner, loads, charges, discharges, shown, ledger()); }
    }

    /**
     * Runs one delivery for owner index o and writes the new state into v; look-ahead callers pass
     * a copy.
     */
    private Step deliver(long[] v, int o) {
        var n = sources.length;
        var mv = millivolts(o);
        var step = new Step(key(o));
        var hasDemand = hasDemand(v, mv);
        // A bank owner offers no own current; anything it gives arrives through the bank
        // discharges pool computes.
        if (o >= n) {
            if (hasDemand) {
                pool(step, v, mv, 0);
            }
            return step;
        }
        var s = sources[o];
        var mwt = v[3 * o];
        var full = mwt >= s.store().capacityMillijoules() * 20L;
        var empty = mwt == 0;
        switch (s.fuel()) {
            case Burner b -> {
                // A burner keeps burning while there is demand or room in its buffer.
                var wants = hasDemand || !full;
                // An item is lit only once burn time is spent; lighting it uses one item and
                // refills burnTicks.
                if (wants && v[3 * o + 1] == 0 && v[3 * o + 2] > 0 && b.itemTicks() > 0) {
                    v[3 * o + 2]--;
                    v[3 * o + 1] = b.itemTicks();
                }
                var burning = v[3 * o + 1] > 0 && wants;
                var powered = hasDemand && (burning || !empty);
                // While burning, the source offers its full current; otherwise it offers only what
                // its buffer can pay for.
                var own = powered ? pool(step, v, mv, burning ? s.maxMilliamps() : affordable(s, mwt)) : 0;
                settle(step, v, o, burning ? b.generationMilliwatts() : 0, (long) mv * own / 1_000);
                if (burning) {
                    // Burn time drops one cycle per delivery, floored at zero.
                    v[3 * o + 1] = Math.max(0, v[3 * o + 1] - CYCLE);
                }
            }
            case OnDemand d -> {
                var running = v[3 * o + 1] > 0 && (hasDemand || !full);
                var own = hasDemand && (running || !empty) ? pool(step, v, mv, payable(s, d, mwt, v[3 * o + 1])) : 0;
                var outMw = (long) mv * own / 1_000;
                long took = 0;
                if (running) {
                    // Buys units to cover this delivery's output and refill the buffer, rounded
                    // up. Example: 24000 mV at 10000 mA is 240000 mW, and 240000 * 5 / 20 = 60000
                    // mJ; adding 48000 mJ of room gives 108000 mJ, or 270 units. That is cut to
                    // 150, and 150 units generate 150 * 400 * 20 / 5 = 240000 mW.
                    var neededMj = outMw * CYCLE / 20L
                            + (s.store().capacityMillijoules() - mj(mwt));
                    var want = (neededMj + d.millijoulesPerUnit() - 1) / d.millijoulesPerUnit();
                    took = Math.min(want, Math.min(v[3 * o + 1], d.maxUnitsPerCycle()));
                    v[3 * o + 1] -= took;
                }
                step.took = took;
                settle(step, v, o, took * d.millijoulesPerUnit() * 20L / CYCLE, outMw);
            }
        }
        return step;
    }

    /**
     * Builds demands for every load and bank, has CircuitSolver.pooled split current at mv within
     * the wiring limits, then applies the split to v and step. Returns the owner's output current:
     * its share of machine current plus the charging current.
     */
    private int pool(Step step, long[] v, int mv, int ownMa) {
        var n = sources.length;
        var machines = new ArrayList<CircuitSolver.Demand>(loads.size());
        for (var l : loads.values()) {
            machines.add(new CircuitSolver.Demand(l.key(), l.resistanceMilliohms(), l.requestedMilliamps()));
        }
        var banks = new ArrayList<CircuitSolver.Bank>(storages.length);
        for (int k = 0; k < storages.length; k++) {
            var s = storages[k];
            var mwt = v[3 * n + k];
            banks.add(new CircuitSolver.Bank(s.key(), canGive(s, mwt, mv),
                    new CircuitSolver.Demand(s.key(), resistance(s, mwt), requested(s, mwt, mv))));
        }
        var pooled = CircuitSolver.pooled(mv, ownMa, wiring.capacityMilliamps(), wiring.resistanceMilliohms(), machines, banks);
        int millivolts = 0;
        long machineMw = 0;
        long chargeMw = 0;
        for (var delivery : pooled.machines()) {
            var supply = delivery.supply();
            step.loads.put(delivery.stableKey(), supply);
            millivolts = Math.max(millivolts, supply.millivolts());
            machineMw += supply.milliwatts();
            // Machine energy counts as delivered and also as received off the wire.
            step.delivered += supply.milliwatts() * CYCLE;
            step.received += supply.milliwatts() * CYCLE;
        }
        for (var e : pooled.discharges().entrySet()) {
            var ma = e.getValue();
            if (ma <= 0) {
                continue;
            }
            int at = 3 * n + storageIndex(e.getKey());
            var supply = new ElectricSupply(mv, ma, (long) mv * ma / 1_000, false);
            step.discharges.put(e.getKey(), supply);
            var need = Math.max(0L, supply.milliwatts()) * CYCLE;
            var before = v[at];
            if (need == 0) {
                continue;
            }
            // A bank short of its discharge is emptied and the rest is unpaid. Example: need 500
            // with 300 held gives 0 left, stored -300, sent 500 and unpaid 200.
            v[at] = need <= before ? before - need : 0;
            step.stored -= before - v[at];
            step.sent += need;
            step.unpaid += need - (before - v[at]);
        }
        for (var delivery : pooled.charges()) {
            var supply = delivery.supply();
            millivolts = Math.max(millivolts, supply.millivolts());
            chargeMw += supply.milliwatts();
            // Zero charges are skipped, so charges lists only banks offered real energy.
            if (supply.milliwatts() > 0 && supply.milliamps() > 0) {
                int k = storageIndex(delivery.stableKey());
                int at = 3 * n + k;
                step.charges.put(delivery.stableKey(), supply);
                var give = supply.milliwatts() * CYCLE;
                var before = v[at];
                v[at] = receive(before, storages[k].store().capacityMillijoules(), give);
                step.stored += v[at] - before;
                step.received += give;
                step.overflow += give - (v[at] - before);
            }
        }
        // Machine draw scaled by the owner's share of the machine current.
        var machineMa = pooled.machineMilliamps();
        var ownMachineMw = machineMa == 0 ? 0 : machineMw * pooled.fromOwn() / machineMa;
        step.shown = new SourceNetwork.Delivered(pooled.fromOwn() + pooled.chargeMilliamps(), millivolts, ownMachineMw + chargeMw);
        return pooled.fromOwn() + pooled.chargeMilliamps();
    }

    private static long receive(long before, long capacityMillijoules, long milliwattTicks) {
        // Adds energy up to the full level; a full store or a non-positive amount leaves the level
        // as it was.
        var cap = capacityMillijoules * 20L;
        if (milliwattTicks <= 0 || before >= cap) {
            return before;
        }
        return Math.min(cap, before + milliwattTicks);
    }

    /**
     * Balances one delivery's generation against output through the source's buffer.
     */
    private void settle(Step step, long[] v, int i, long generatedMw, long outMw) {
        var before = v[3 * i];
        step.generated += generatedMw * CYCLE;
        step.sent += outMw * CYCLE;
        long after;
        if (generatedMw >= outMw) {
            var surplus = (generatedMw - outMw) * CYCLE;
            after = receive(before, sources[i].store().capacityMillijoules(), surplus);
            // Example: with cap 1000 mJ (20000), 19000 held and a surplus of 2000, the store
            // reaches 20000 and 1000 overflows.
            step.overflow += surplus - (after - before);
        } else {
            var need = (outMw - generatedMw) * CYCLE;
            if (need <= before) {
                after = before - need;
            } else {
                // A deficit larger than the buffer is not drawn at all; the buffer keeps its
                // energy and the whole deficit is unpaid.
                after = before;
                step.unpaid += need;
            }
        }
        v[3 * i] = after;
        step.stored += after - before;
    }

    /**
     * step and delta describe one delivery from the current state, count is how many times it
     * repeats, and forever marks a step that changes nothing.
     */
    private record Run(Step step, long[] delta, long count, boolean forever) {}

    /**
     * Counts up to limit consecutive identical deliveries by owner o. A step that changes nothing
     * repeats without end. Otherwise it binary-searches for the largest j for which every step
     * stays in range and the state after j steps has the same features as now.
     */
    private Run run(int o, long limit) {
        var v1 = vars.clone();
        var step = deliver(v1, o);
        var delta = new long[vars.length];
        var moves = false;
        for (int j = 0; j < vars.length; j++) {
            delta[j] = v1[j] - vars[j];
            moves |= delta[j] != 0;
        }
        if (!moves) {
            return new Run(step, delta, limit, true);
        }
        var mv = millivolts(o);
        var features = features(vars, o, mv);
        // bound caps the search where some slot would cross zero or capacity.
        var hi = Math.min(limit, bound(delta));
        var lo = 0L;
        var at = new long[vars.length];
        while (lo < hi) {
            // Rounding mid up lets lo advance when hi is lo + 1.
            var mid = lo + (hi - lo + 1) / 2;
            if (repeats(mid, delta, o, mv, step, features, at)) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return new Run(step, delta, lo, false);
    }

    private boolean repeats(long j, long[] delta, int o, int mv, Step step, long[] features, long[] at) {
        for (int x = 0; x < vars.length; x++) {
            // at becomes the state before step j; the caller's buffer is reused across probes.
            at[x] = vars[x] + (j - 1) * delta[x];
        }
        if (!linear(at, delta, o, step)) {
            return false;
        }
        for (int x = 0; x < vars.length; x++) {
            at[x] += delta[x];
        }
        return Arrays.equals(features(at, o, mv), features);
    }

    /// Whether one more step from `v` stays non-negative and within store capacities.
    private boolean linear(long[] v, long[] delta, int o, Step step) {
        var n = sources.length;
        for (int x = 0; x < v.length; x++) {
            if (delta[x] == 0) {
                continue;
            }
            if (v[x] + delta[x] < 0) {
                return false;
            }
            // Store slots are source buffers at multiples of three below 3n, plus every bank slot.
            boolean store = x >= 3 * n || x % 3 == 0;
            if (store && delta[x] > 0) {
                var cap = x >= 3 * n
                        ? storages[x - 3 * n].store().capacityMillijoules()
                        : sources[x / 3].store().capacityMillijoules();
                if (v[x] + delta[x] > cap * 20L) {
                    return false;
                }
            }
        }
        // An OnDemand owner must still hold the units its step takes, or the per-delivery minimum
        // would shrink the draw.
        return o >= n || !(sources[o].fuel() instanceof OnDemand) || v[3 * o + 1] >= step.took;
    }

    private long bound(long[] delta) {
        var bound = Long.MAX_VALUE / 4;
        var n = sources.length;
        for (int x = 0; x < vars.length; x++) {
            if (delta[x] < 0) {
                // Example: a slot at 100 with delta -30 gives 100 / 30 + 1 = 4. Step 4 would start
                // at 10 and go negative, which linear rejects, so the search settles on 3.
                bound = Math.min(bound, vars[x] / -delta[x] + 1);
            } else if (delta[x] > 0) {
                // A growing non-store counter is not extrapolated past one step.
                boolean store = x >= 3 * n || x % 3 == 0;
                if (!store) {
                    // This happens when lighting an item raises burnTicks by itemTicks minus one
                    // cycle.
                    return 1;
                }
                var cap = x >= 3 * n
                        ? storages[x - 3 * n].store().capacityMillijoules()
                        : sources[x / 3].store().capacityMillijoules();
                // The same slack bound applied to growth toward capacity * 20.
                bound = Math.min(bound, (cap * 20L - vars[x]) / delta[x] + 1);
            }
        }
        return bound;
    }

    /// State facts that can change target identity or clamping without any linear depletion.
    private long[] features(long[] v, int o, int mv) {
        var n = sources.length;
        // Six slots for a source owner, none for a bank owner, and five per bank.
        var f = new long[(o < n ? 6 : 0) + 5 * storages.length];
        int at = 0;
        var hasDemand = hasDemand(v, mv);
        if (o < n) {
            var s = sources[o];
            var mwt = v[3 * o];
            var full = mwt >= s.store().capacityMillijoules() * 20L;
            var empty = mwt == 0;
            // Equal features mean deliver takes the same branches and gets the same clamped
            // currents.
            f[at++] = full ? 1 : 0;
            f[at++] = empty ? 1 : 0;
            switch (s.fuel()) {
                case Burner b -> {
                    f[at++] = Math.min(v[3 * o + 1], CYCLE); // burning energy only matters within one step
                    f[at++] = v[3 * o + 2] > 0 ? 1 : 0;
                    var burning = (v[3 * o + 1] > 0 || v[3 * o + 2] > 0 && b.itemTicks() > 0)
                            && (hasDemand || !full);
                    // Holds the buffer-limited current only when the burner runs from its buffer,
                    // and -1 otherwise.
                    f[at++] = !burning && hasDemand && !empty ? affordable(s, mwt) : -1;
                    f[at++] = 0; // hole in this source's layout
                }
                case OnDemand d -> {
                    var running = v[3 * o + 1] > 0 && (hasDemand || !full);
                    f[at++] = v[3 * o + 1] > 0 ? 1 : 0;
                    // While running, the buffer's room sets how many units are bought.
                    f[at++] = running ? s.store().capacityMillijoules() - mj(mwt) : -1;
                    f[at++] = hasDemand && (running || !empty) ? payable(s, d, mwt, v[3 * o + 1]) : -1;
                    f[at++] = 0;
                }
            }
        }
        for (int k = 0; k < storages.length; k++) {
            var s = storages[k];
            var mwt = v[3 * n + k];
            // Each bank's discharge and charge currents at the delivering voltage and at its own
            // voltage, plus whether it is full.
            f[at++] = canGive(s, mwt, mv);
            f[at++] = requested(s, mwt, mv);
            f[at++] = requested(s, mwt, s.millivolts());
            f[at++] = canGive(s, mwt, s.millivolts());
            f[at++] = mwt >= s.store().capacityMillijoules() * 20L ? 1 : 0;
        }
        return f;
    }

    private void runTick(long t, List<Segment> out) {
        // The owner is re-checked before each node, so if a delivery hands ownership to a later
        // node on this phase, that node delivers this tick too.
        for (var node : byPhase[(int) Math.floorMod(t, (long) CYCLE)]) {
            if (owner(vars) == node) {
                var step = deliver(vars, node);
                ledger = ledger.plus(step.ledger());
                add(out, t, 1, step.delivery());
            }
        }
    }

    private static void add(List<Segment> out, long first, long count, Delivery delivery) {
        if (delivery.idle()) {
            return;
        }
        if (!out.isEmpty()) {
            var last = out.getLast();
            // Extends the last segment only for an equal delivery with no gap: a segment at 2 with
            // count 2 ends at 7 and absorbs a delivery at 12.
            if (last.delivery().equals(delivery) && last.lastTick() + CYCLE == first) {
                out.set(out.size() - 1, new Segment(last.firstTick(), last.count() + count, delivery));
                return;
            }
        }
        out.add(new Segment(first, count, delivery));
    }
}
