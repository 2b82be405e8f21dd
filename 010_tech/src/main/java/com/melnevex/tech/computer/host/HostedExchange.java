package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.net.ExchangeCore;
import com.melnevex.tech.computer.net.NetFabric;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.net.PublicAddresses;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A hosted network exchange that runs from its own power buffer.
 */
public final class HostedExchange extends Hosted {

    // ---- the exchange's running cost (mW) ----------------------------------

    /** What the exchange costs to run, drawn from its buffer. */
    public static final long MILLIWATTS = 10_000;                       // 10 W

    /** Its power buffer. */
    final MachinePower power = new MachinePower(40_000, 1_000);

    // ---- what survives no block --------------------------------------------

    /** Its exchange id. */
    String id = UUID.randomUUID().toString();
    /**
     * Six hex digits from a random 24-bit number, for example "00a3f1".
     */
    String hw = String.format(Locale.ROOT, "%06x", ThreadLocalRandom.current().nextInt(1 << 24));

    private boolean running;

    /** Made on first use, once the registry has a server. */
    private @Nullable ExchangeCore core;

    /** A saved card, held until the core is made. */
    private @Nullable ValueInput pendingCard;

    @Override String kind() { return "exchange"; }

    public MachinePower power() { return power; }
    public boolean running() { return running; }
    public @Nullable ExchangeCore core() { return core; }

    /** The core, made here the first time {@code live} is set and a server is available. */
    private @Nullable ExchangeCore core(boolean live) {
        if (core != null) return core;
        if (!live) return null;
        MinecraftServer server = registry == null ? null : registry.server();
        // With no server the core is not made, and the next call tries again.
        if (server == null) return null;
        Nic nic = new Nic(hw, true, this::level, () -> {
            ServerLevel level = level();
            if (level == null) return List.of();
            BlockPos at = pos.relative(facing.getOpposite());
            // An unloaded neighbour reports the fabric edge instead of no grid, so the line is not
            // treated as cut.
            if (!level.isLoaded(at)) return List.of(NetFabric.EDGE);
            Grid grid = DataNetwork.at(level, at);
            return grid == null ? List.of() : List.of(grid);
        }).own(key + "/line", owner, registry.links());
        core = new ExchangeCore(nic, PublicAddresses.backbone(server), PublicAddresses.of(server), id);
        if (pendingCard != null) {
            // the new card's address wins over the saved one
            String address = nic.address();
            // The saved card state is applied on top of the new card, then the fresh address is
            // put back.
            nic.load(pendingCard);
            nic.setAddress(address);
            pendingCard = null;
        }
        // The saved running state only takes effect once a core exists to go online.
        if (running) core.online(true);
        return core;
    }

    /** Its one card, if the core can be made. */
    public List<Nic> card() {
        ExchangeCore c = core(registry != null);
        return c == null ? List.of() : List.of(c.nic());
    }

    /** The card's view of this exchange. */
    private final Nic.Owner owner = new Nic.Owner() {
        @Override public boolean attached() { return loaded(); }
        @Override public boolean online() { return running; }
        // traffic for it wakes it
        @Override public void arriving(Nic card) { wake(); }
    };

    @Override
    void step() {
        // unloaded, it draws what the registry feeds it
        if (!loaded() && registry != null) {
            // Loaded, it is fed through its block instead.
            ElectricSupply fed = registry.feed(this);
            if (fed != null) power.acceptElectricity(fed);
        }
        ExchangeCore c = core(true);
        // Power is paid before deciding whether it runs this tick, so running reflects whether
        // this tick was paid for.
        boolean on = power.run(MILLIWATTS);
        if (on != running) {
            running = on;
            if (c != null) c.online(on);          // joins or quits the backbone
        }
        if (on && c != null) c.tick();
    }

    /** How many ticks its stored energy can pay for. */
    private long affordable() {
        // Stored energy is in millijoules and cost in milliwatts; at 20 ticks a second, 10,000 mJ
        // stored pays for 10,000 * 20 / 10,000 = 20 ticks.
        return (power.storedMillijoules() * 20) / MILLIWATTS;
    }

    /** Steps every tick while fed, supplied or a delivery waits; dark with too little stored, it
     *  sleeps until woken; otherwise as long as its stored energy lasts. */
    @Override
    long idleSpan() {
        if (registry != null && registry.feeding()) return 1;
        if (power.supplied()) return 1;
        if (!running) {
            // Dark with less than one tick's cost stored, nothing can change until something wakes
            // it.
            return power.storedMillijoules() * 20 < MILLIWATTS ? FOREVER : 1;
        }
        // A waiting delivery needs real steps, so it may not sleep.
        if (core != null && core.nic().waiting() > 0) return 1;
        // At least 1, so a pass never schedules itself for the same slot.
        return Math.max(1, affordable());
    }

    /** Leaps over up to {@code n} ticks when nothing needs stepping: all of them while dark with
     *  too little stored, otherwise as many as its stored energy pays for, paid one by one. */
    @Override
    long skip(long n) {
        // Each check here mirrors idleSpan, so a leap is taken only where the ticks would have
        // been idle.
        if (registry != null && registry.feeding()) return 0;
        if (power.supplied()) return 0;
        if (!running) {
            return power.storedMillijoules() * 20 < MILLIWATTS ? n : 0;
        }
        if (core != null && core.nic().waiting() > 0) return 0;
        long m = Math.min(n, affordable());
        // Paying tick by tick keeps the buffer in the state the same number of steps would leave
        // it in.
        for (long i = 0; i < m; i++) power.run(MILLIWATTS);
        return m;
    }

    // ---- its box, while there is one ---------------------------------------

    @Override
    void attachView(BlockEntity be) {
        view = be;
        be.setChanged();
    }

    @Override
    void detachView() {
        view = null;
    }

    /** Take it offline and drop its links. */
    @Override
    void destroy() {
        if (core != null) {
            core.online(false);
            // The card's links are dropped from the registry, so a destroyed exchange is not
            // routed to.
            if (registry != null) registry.links().forget(core.nic());
        }
        running = false;
    }

    @Override
    List<Nic> cards() { return card(); }

    @Override
    List<Kernel> kernels() { return List.of(); }

    @Override
    void save(ValueOutput out, boolean full) {
        power.save(out);
        out.putString("ExchangeId", id);
        out.putString("Hw", hw);
        // The full form also records where it is and its card; the short form has only a stamp.
        if (full) {
            saveWhere(out);
            out.putLong("Incarnation", incarnation);
            out.putBoolean("Running", running);
            if (core != null) core.nic().save(out.child("Card"));
        } else {
            saveStamp(out);
        }
    }

    @Override
    void load(ValueInput in, boolean full) {
        power.load(in);
        id = in.getStringOr("ExchangeId", id);
        hw = in.getStringOr("Hw", hw);
        if (full) {
            loadWhere(in);
            incarnation = in.getLongOr("Incarnation", 0L);
            running = in.getBooleanOr("Running", false);
            // The card is held until the core exists, since there is no card to load it into
            // before.
            in.child("Card").ifPresent(c -> pendingCard = c);   // applied when the core is made
        } else {
            loadStamp(in);
        }
    }
}
