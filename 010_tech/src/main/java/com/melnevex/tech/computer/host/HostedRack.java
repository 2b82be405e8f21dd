package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.net.NetLinks;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.rack.ChassisItem;
import com.melnevex.tech.computer.rack.RackChassis;
import com.melnevex.tech.computer.rack.ServerRackBlockEntity;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A server rack held by the registry. Every bay's {@link RackChassis} lives here,
 * kernels and all; while a {@link ServerRackBlockEntity} is loaded, {@link #chassisItem}
 * reads through it. Bay switches and the bank battery are kept here so they survive
 * the block entity being unloaded.
 */
public final class HostedRack extends Hosted implements RackChassis.Rack {

    /** Number of chassis bays. */
    public static final int BAYS = 4;

    /** The bank's capacity, as millijoules. 4 bays × 24k. */
    public static final long ENERGY_CAPACITY_MJ = 24_000L * BAYS;

    /** Supply lapses this many ticks after its feed stops. */
    private static final int SUPPLY_WINDOW_TICKS = 12;

    /** Current save layout version. */
    private static final int LAYOUT = 2;

    final EnergyBuffer energy = new EnergyBuffer(ENERGY_CAPACITY_MJ);

    int suppliedMillivolts;
    int suppliedMilliamps;
    int supplyTicksRemaining;
    long drawMilliwatts;
    /** What the bays asked for last step, drawn or not. */
    long wantMilliwatts;

    final boolean[] switches = {true, true, true, true};
    private final RackChassis[] chassis = new RackChassis[BAYS];

    /** Copies of the chassis items taken when the block entity detached; read by
     *  {@link #chassisItem} while no block entity is attached. */
    @Nullable
    NonNullList<ItemStack> items;
    /** A copy of {@link #items} as they were at detach, for {@link #attachView} to
     *  compare against what is in the slots when the block returns. */
    @Nullable
    List<ItemStack> before;

    private final boolean[] savedSeeded = new boolean[BAYS];
    private final long[] savedRandom = new long[BAYS];
    /** A saved bay waiting for its chassis: the machine's Images subtree, its NIC, its
     *  devices — all of it {@code chassis(bay)} restores from the next time it is built. */
    private final @Nullable ValueInput[] pending = new ValueInput[BAYS];

    @Override
    String kind() {
        return "rack";
    }

    @Override
    boolean kindPoolable() {
        return true;
    }

    private @Nullable ServerRackBlockEntity be() {
        return view instanceof ServerRackBlockEntity r ? r : null;
    }

    @Override
    public ItemStack chassisItem(int bay) {
        ServerRackBlockEntity r = be();
        if (r != null) return r.getItem(bay);
        return items != null && bay < items.size() ? items.get(bay) : ItemStack.EMPTY;
    }

    public @Nullable RackChassis chassis(int bay) {
        // A bay whose slot no longer holds a chassis loses any running chassis, so reading the bay
        // also tears it down.
        if (!ChassisItem.isChassis(chassisItem(bay))) {
            if (chassis[bay] != null) retire(bay);
            return null;
        }
        if (chassis[bay] == null) chassis[bay] = make(bay);
        return chassis[bay];
    }

    /** The bay's chassis if one is running — never builds, never wakes it. */
    public @Nullable RackChassis running(int bay) {
        return chassis[bay];
    }

    private RackChassis make(int bay) {
        // Pending state is used once: the chassis built here takes it, and a later rebuild starts
        // fresh.
        ValueInput saved = pending[bay];
        pending[bay] = null;
        RackChassis c;
        if (saved != null) {
            c = new RackChassis(this, bay, via -> Images.restore(saved, "", via,
                    key + "#" + (bay + 1)));
            saved.child("Nic").ifPresent(c::restoreCard);
            c.devices().load(saved);
        } else {
            boolean seeded = savedSeeded[bay];
            long random = savedRandom[bay];
            c = new RackChassis(this, bay, via -> Images.cold(via, seeded, random));
        }
        // The light-save random state applies only to the next build of the bay.
        savedSeeded[bay] = false;
        return c;
    }

    private void retire(int bay) {
        if (chassis[bay] != null) chassis[bay].retire();
        chassis[bay] = null;
    }

    // -- Rack ----------------------------------------------------------------

    public void bayChanged(int bay) {
        // Energy is settled before the bay is retired, so the time already run is billed at the
        // old configuration.
        settle();
        retire(bay);
        woken = true;
    }

    @Override
    public void itemChanged() {
        touch();
    }

    @Override
    public boolean switchOn(int bay) {
        return switches[bay];
    }

    @Override
    public void toggle(int bay) {
        // Energy is settled before the switch flips, for the same reason.
        settle();
        switches[bay] = !switches[bay];
        woken = true;
        touch();
    }

    @Override
    public boolean supplied() {
        return supplyTicksRemaining > 0;
    }

    @Override
    public long storedMillijoules() {
        return energy.storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return energy.capacityMillijoules();
    }

    public EnergyBuffer energy() {
        return energy;
    }

    public long drawMilliwatts() {
        return drawMilliwatts;
    }

    public long wantMilliwatts() {
        return wantMilliwatts;
    }

    public int suppliedMillivolts() {
        return suppliedMillivolts;
    }

    public int suppliedMilliamps() {
        return suppliedMilliamps;
    }

    @Override
    public long dayTime() {
        if (registry != null) return registry.dayTime();
        return view != null && view.getLevel() != null
                ? view.getLevel().getOverworldClockTime() : 0L;
    }

    @Override
    public @Nullable Level anyLevel() {
        if (view != null && view.getLevel() != null) return view.getLevel();
        return registry == null ? null : registry.overworld();
    }

    @Override
    public BlockPos pos() {
        return view != null ? view.getBlockPos() : pos;
    }

    @Override
    public String key() {
        return key;
    }

    // -- Network ---------------------------------------------------------------

    @Override
    public List<Object> segments() {
        ServerRackBlockEntity r = be();
        return r == null ? List.of() : r.segments();
    }

    @Override
    public List<DataNetwork.Found> found() {
        ServerRackBlockEntity r = be();
        return r == null ? List.of() : r.found();
    }

    @Override
    public @Nullable NetLinks links() {
        return registry == null ? null : registry.links();
    }

    /** Owner for a chassis' card: a packet arriving wakes the rack and the bay's kernel. */
    @Override
    public Nic.Owner cardOwner(RackChassis c) {
        return new Nic.Owner() {
            @Override
            public boolean attached() {
                return HostedRack.this.loaded();
            }

            @Override
            public boolean online() {
                return c.isOnline();
            }

            @Override
            public void arriving(Nic card) {
                HostedRack.this.wake();
                c.kernel().wake();
            }
        };
    }

    // -- Electricity --------------------------------------------------------

    public void acceptElectricity(ElectricSupply supply) {
        // A feed without both a positive voltage and a positive current leaves the last supply and
        // its countdown alone.
        if (supply.millivolts() <= 0 || supply.milliamps() <= 0) return;
        suppliedMillivolts = supply.millivolts();
        suppliedMilliamps = supply.milliamps();
        // Every feed resets the window, so supply lapses only after 12 ticks with no feed.
        supplyTicksRemaining = SUPPLY_WINDOW_TICKS;
    }

    /** Credits this tick's feed, sums what each bay wants this tick, and draws it from
     *  the bank, all or nothing. Returns whether the draw was paid. */
    private boolean powerTick() {
        if (supplyTicksRemaining > 0) {
            // mV times mA is µW, so dividing by 1000 gives mW. 12,000 mV at 5,000 mA gives 60,000
            // mW. The long cast keeps the product from overflowing int.
            long chargeMw = suppliedMillivolts * (long) suppliedMilliamps / 1000L;
            if (chargeMw > 0) energy.receivePower(chargeMw, 1);
            supplyTicksRemaining--;
        }
        wantMilliwatts = 0L;
        for (int bay = 0; bay < BAYS; bay++) {
            RackChassis c = chassis(bay);
            if (c != null) wantMilliwatts += c.wantMilliwatts();
        }
        // Nothing wanted counts as paid even with an empty bank. Otherwise the whole tick's want
        // must be drawn; a partial draw is never taken.
        boolean paid = wantMilliwatts == 0L || energy.consumePower(wantMilliwatts, 1);
        drawMilliwatts = paid ? wantMilliwatts : 0L;
        return paid;
    }

    @Override
    void step() {
        // While unloaded, take the feed from the registry.
        if (!loaded() && registry != null) {
            // While the rack is unloaded, the registry stands in for the block's own feed.
            ElectricSupply fed = registry.feed(this);
            if (fed != null) acceptElectricity(fed);
        }
        // Quiet while no block entity is loaded.
        boolean quiet = !loaded();
        // Power is settled before any bay ticks, so each kernel learns this tick whether it is
        // paid.
        boolean paid = powerTick();
        for (int bay = 0; bay < BAYS; bay++) {
            RackChassis c = chassis(bay);
            if (c != null) {
                c.kernel().quietSeconds(quiet);
                c.tick(paid);
            }
        }
    }

    @Override
    long idleSpan() {
        // While the registry is feeding or a supply is still live, run every tick.
        if (registry != null && registry.feeding()) return 1;
        if (supplyTicksRemaining > 0) return 1;
        long span = Long.MAX_VALUE / 4;
        long most = 0L;
        for (int bay = 0; bay < BAYS; bay++) {
            RackChassis c = chassis(bay);
            if (c == null) continue;
            Kernel k = c.kernel();
            if (!c.switchOn()) {
                // A switched-off bay whose kernel still runs needs a real step to shut down.
                if (k.state() != Kernel.State.OFF) return 1;
            } else if (k.state() == Kernel.State.OFF) {
                if (!energy.isEmpty()) return 1;
            } else {
                long s = k.idleUntil() - k.ticks();
                // With one tick or less to its deadline, or no energy to pay the next draw, the
                // kernel needs a real step.
                if (s <= 1 || energy.isEmpty()) return 1;
                span = Math.min(span, s);
                ChassisItem.Spec spec = c.spec();
                most += spec.idleMilliwatts() + spec.busyMilliwatts();
            }
        }
        // No bay is running, so the rack can sleep for as long as the scheduler allows.
        if (span >= Long.MAX_VALUE / 4) return Long.MAX_VALUE / 4;
        // Ticks the bank can fund at the busiest draw: 20 ticks a second turns mJ over mW into
        // ticks. With 4,800 mJ stored and 2,400 mW at most, that is 40 ticks.
        return Math.max(1L, Math.min(span, energy.storedMillijoules() * 20L / Math.max(1L, most)));
    }

    @Override
    long skip(long n) {
        if (registry != null && registry.feeding()) return 0;
        if (supplyTicksRemaining > 0) return 0; // a live supply is stepped tick by tick
        if (idleSpan() >= Long.MAX_VALUE / 4) return n; // no bay running
        RackChassis[] on = new RackChassis[BAYS];
        long[] idle = new long[BAYS];
        long[] busy = new long[BAYS];
        double[] load = new double[BAYS];
        long m = n;
        long most = 0L;
        for (int bay = 0; bay < BAYS; bay++) {
            RackChassis c = chassis(bay);
            if (c == null) continue;
            Kernel k = c.kernel();
            if (!c.switchOn()) {
                if (k.state() != Kernel.State.OFF) return 0; // the shutdown is a step's to run
            } else if (k.state() == Kernel.State.OFF) {
                return 0;
            } else {
                // Stop one tick short of each kernel's deadline.
                m = Math.min(m, k.idleUntil() - k.ticks() - 1);
                ChassisItem.Spec spec = c.spec();
                idle[bay] = spec.idleMilliwatts();
                busy[bay] = spec.busyMilliwatts();
                most += idle[bay] + busy[bay];
                load[bay] = k.load();
                on[bay] = c;
            }
        }
        // The draw over the skipped span is costed at full busy load, so the single consume below
        // cannot overdraw the bank.
        m = Math.min(m, energy.storedMillijoules() * 20L / Math.max(1L, most));
        if (m <= 0) return 0;

        // Walk each bay's load forward tick by tick, summing the draw.
        long total = 0;
        long[] last = new long[BAYS];
        for (long t = 0; t < m; t++) {
            for (int bay = 0; bay < BAYS; bay++) {
                if (on[bay] == null) continue;
                // Each tick a bay draws its idle power plus its busy power scaled by the decaying
                // load. At busy 1,000 mW and load 0.5 that adds 500 mW, then 450 mW, then 405 mW.
                last[bay] = idle[bay] + Math.round(busy[bay] * load[bay]);
                total += last[bay];
                // With no new work while quiet, load decays by a tenth per tick.
                load[bay] = load[bay] * 0.9 + 0.0;
            }
        }
        long want = 0L;
        for (int bay = 0; bay < BAYS; bay++) {
            if (on[bay] == null) continue;
            on[bay].kernel().skipQuiet(m);
            // The bay reports the draw of the last skipped tick, so its own figures match what a
            // real step would have shown.
            on[bay].ranIdle(last[bay]);
            want += last[bay];
        }
        // The span was capped to what the bank holds.
        energy.consumePower(total, 1);
        wantMilliwatts = want;
        drawMilliwatts = want;
        return m;
    }

    // -- Block entity lifecycle ---------------------------------------------

    @Override
    void attachView(BlockEntity be) {
        ServerRackBlockEntity r = (ServerRackBlockEntity) be;
        view = r;
        if (items != null && before != null) {
            // Slots that still hold what they held at detach get the kept copies back;
            // any other bay's chassis is retired.
            for (int bay = 0; bay < BAYS && bay < items.size(); bay++) {
                // A slot unchanged since detach gets the kept copy back, which carries whatever
                // the chassis wrote while unloaded. A changed slot means the item was swapped, so
                // its old chassis must go.
                if (ItemStack.matches(r.getItem(bay), before.get(bay))) {
                    r.restoreSlot(bay, items.get(bay));
                } else {
                    retire(bay);
                }
            }
        }
        // The kept copies apply to one reattach only; the block entity's slots are read from here
        // on.
        items = null;
        before = null;
        // Only mark dirty here.
        r.setChanged();
    }

    @Override
    void detachView() {
        ServerRackBlockEntity r = be();
        if (r != null) {
            NonNullList<ItemStack> copy = NonNullList.withSize(BAYS, ItemStack.EMPTY);
            List<ItemStack> was = new ArrayList<>(BAYS);
            for (int bay = 0; bay < BAYS; bay++) {
                // Two separate copies are taken: items may change while unloaded, while before
                // stays the detach snapshot to compare against.
                copy.set(bay, r.getItem(bay).copy());
                was.add(r.getItem(bay).copy());
            }
            items = copy;
            before = was;
        }
        view = null;
    }

    @Override
    void destroy() {
        for (int bay = 0; bay < BAYS; bay++) {
            retire(bay);
        }
    }

    @Override
    List<Nic> cards() {
        List<Nic> out = new ArrayList<>();
        for (int bay = 0; bay < BAYS; bay++) {
            RackChassis c = chassis(bay);
            if (c != null) out.addAll(c.nics());
        }
        return out;
    }

    /** Every running bay's kernel. */
    @Override
    List<Kernel> kernels() {
        List<Kernel> out = new ArrayList<>();
        for (int bay = 0; bay < BAYS; bay++) {
            // Reads the array directly, so listing kernels never builds a chassis.
            if (chassis[bay] != null) out.add(chassis[bay].kernel());
        }
        return out;
    }

    // -- Persistence --------------------------------------------------------

    @Override
    void save(ValueOutput out, boolean full) {
        out.putInt("Layout", LAYOUT);
        for (int bay = 0; bay < BAYS; bay++) {
            out.putBoolean("Bay" + (bay + 1) + "On", switches[bay]);
        }
        out.putLong("Energy", energy.storedMillijoules());
        out.putInt("EnergyInRem", energy.incomingRemainder());

        // A light save stops after the random state, and the stamp and does not write any machine,
        // NIC or device state.
        if (!full) {
            // A light save keeps only each bay's random state.
            for (int bay = 0; bay < BAYS; bay++) {
                RackChassis c = chassis[bay];
                if (c != null) {
                    out.putBoolean("Bay" + (bay + 1) + "Seeded", c.kernel().seeded());
                    out.putLong("Bay" + (bay + 1) + "Random", c.kernel().randomState());
                }
            }
            saveStamp(out);
            return;
        }
        saveWhere(out);
        out.putLong("Incarnation", incarnation);

        out.putInt("SupplyMv", suppliedMillivolts);
        out.putInt("SupplyMa", suppliedMilliamps);
        out.putInt("SupplyTicks", supplyTicksRemaining);
        out.putLong("Draw", drawMilliwatts);

        // Item copies kept while no block entity is attached.
        if (items != null && before != null) {
            // Both lists are written only as a pair; load takes them back only when both exist
            // with one entry per bay.
            out.store("Slots", ItemStack.OPTIONAL_CODEC.listOf(), new ArrayList<>(items));
            out.store("Before", ItemStack.OPTIONAL_CODEC.listOf(), before);
        }

        // Every built chassis saves its machine, whatever its power state.
        ValueOutput.ValueOutputList bays = out.childrenList("Chassis");
        for (int bay = 0; bay < BAYS; bay++) {
            RackChassis c = chassis[bay];
            if (c == null) continue;
            ValueOutput o = bays.addChild();
            o.putInt("Bay", bay);
            Nic card = c.card();
            if (card != null) {
                ValueOutput n = o.child("Nic");
                n.putString("Hw", card.hw());
                card.save(n);
            }
            c.devices().save(o);
            Images.save(o, "", c.kernel(), key + "#" + (bay + 1));
        }
    }

    @Override
    void load(ValueInput in, boolean full) {
        for (int bay = 0; bay < BAYS; bay++) {
            switches[bay] = in.getBooleanOr("Bay" + (bay + 1) + "On", true);
        }
        // Saves without a layout count as layout 1. Their switches are remapped after reading, so
        // later code sees the current bay order.
        if (in.getIntOr("Layout", 1) < LAYOUT) {
            // Older layout: bay 3 takes bay 2's switch; bays 2 and 4 reset to on.
            switches[2] = switches[1];
            switches[3] = true;
            switches[1] = true;
        }
        energy.setStoredMillijoules(in.getLongOr("Energy", 0L));
        // Only the incoming remainder is saved; the outgoing remainder restarts at zero.
        energy.setRemainders(in.getIntOr("EnergyInRem", 0), 0);

        if (!full) {
            // A light load only restores each bay's random state.
            for (int bay = 0; bay < BAYS; bay++) {
                savedSeeded[bay] = in.getBooleanOr("Bay" + (bay + 1) + "Seeded", false);
                savedRandom[bay] = in.getLongOr("Bay" + (bay + 1) + "Random", 0L);
            }
            loadStamp(in);
            return;
        }
        loadWhere(in);
        incarnation = in.getLongOr("Incarnation", 0L);

        suppliedMillivolts = in.getIntOr("SupplyMv", 0);
        suppliedMilliamps = in.getIntOr("SupplyMa", 0);
        supplyTicksRemaining = in.getIntOr("SupplyTicks", 0);
        drawMilliwatts = in.getLongOr("Draw", 0L);

        Optional<List<ItemStack>> slots = in.read("Slots", ItemStack.OPTIONAL_CODEC.listOf());
        Optional<List<ItemStack>> was = in.read("Before", ItemStack.OPTIONAL_CODEC.listOf());
        // Lists of any other length are ignored, and the slots are read from the block entity
        // instead.
        if (slots.isPresent() && was.isPresent()
                && slots.get().size() == BAYS && was.get().size() == BAYS) {
            items = NonNullList.withSize(BAYS, ItemStack.EMPTY);
            for (int i = 0; i < BAYS; i++) {
                items.set(i, slots.get().get(i));
            }
            before = new ArrayList<>(was.get());
        }

        for (ValueInput o : in.childrenListOrEmpty("Chassis")) {
            int bay = o.getIntOr("Bay", -1);
            // An entry without a bay, or with one outside 0 to 3, is skipped.
            if (bay < 0 || bay >= BAYS) continue;
            pending[bay] = o;
            // The chassis is built only if the slot holds a chassis item; otherwise the pending
            // state waits for the next build.
            chassis(bay); // build it now from the saved state
        }
    }
}
