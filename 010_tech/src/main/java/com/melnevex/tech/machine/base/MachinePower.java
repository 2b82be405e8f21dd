package com.melnevex.tech.machine.base;

import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.electricity.MachinePowerInfo;

import java.util.Locale;
import java.util.function.LongConsumer;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A machine's electric draw: an internal energy cell that pays each tick's demand from the last
 * delivered supply, and banks the supply when the demand cannot be paid. Deliveries arrive through
 * {@link #acceptElectricity(ElectricSupply)} and stay counted for a short window of ticks; while
 * the state is mirrored from outside ({@link #show}) deliveries are ignored.
 */
public final class MachinePower implements ElectricLoad, MachinePowerInfo {

    /** Nominal machine voltage; the reported resistance is computed against it. */
    public static final int NOMINAL_MILLIVOLTS = 24_000;

    /** Ticks a delivery still counts as arriving power after it was received. */
    public static final int SUPPLY_WINDOW_TICKS = 5;

    /** Ticks the machine still counts as supplied after a delivery. */
    public static final int LIVE_TICKS = 7;

    private final EnergyBuffer energy;
    private final int chargeMilliamps;

    /** Voltage last delivered to the machine. */
    private int suppliedMillivolts;
    /** Current last delivered to the machine. */
    private int suppliedMilliamps;
    /** Ticks remaining where the delivered power still arrives. */
    private int window;
    /** Ticks remaining where the machine counts as supplied. */
    private int live;

    /** The demand passed to the last {@link #run}. */
    private long demandMilliwatts;
    /** Power actually paid to the work on the last {@link #run}. */
    private long drawnMilliwatts;

    /** When true, the state is mirrored from outside and deliveries are ignored. */
    private boolean modelled;

    /** Notified with the stored watt-ticks when the store is set while modelled. */
    private @Nullable LongConsumer storeSet;

    /** @param capacityMillijoules electrical cell capacity, in millijoules */
    public MachinePower(long capacityMillijoules, int chargeMilliamps) {
        this.energy = new EnergyBuffer(capacityMillijoules);
        this.chargeMilliamps = chargeMilliamps;
    }

    /**
     * Takes {@code milliwatts} of demand for this tick: the arriving supply and the cell settle it
     * together. If the demand cannot be paid, the arriving power is banked in the cell instead.
     *
     * @return whether the demand was paid
     */
    public boolean run(long milliwatts) {
        // Supply only counts while the delivery window is open; 24000 mV at 500 mA arrives as
        // 24000 * 500 / 1000 = 12000 mW.
        long arriving = window > 0
                ? (long) suppliedMillivolts * suppliedMilliamps / 1000
                : 0;
        // The window and live counters tick down even when the demand is paid, so one delivery
        // feeds at most SUPPLY_WINDOW_TICKS runs.
        if (window > 0) {
            window--;
        }
        if (live > 0) {
            live--;
        }
        // A negative demand is treated as zero, so the cell never gains charge through the demand
        // side.
        demandMilliwatts = Math.max(0, milliwatts);
        boolean paid = energy.settlePower(arriving, demandMilliwatts, 1);
        // A miss still banks the arriving supply, so a machine too weak to run charges its cell
        // instead.
        if (!paid) {
            // A miss banks what the supply delivered, exactly as charging does.
            energy.receivePower(arriving, 1);
        }
        // Drawn power is all or nothing: a partial payment reports zero, which the state and power
        // readouts rely on.
        drawnMilliwatts = paid ? demandMilliwatts : 0;
        return paid;
    }

    /** One-shot cell removal for blocking work: true when the cell held every millijoule. */
    public boolean spend(long millijoules) {
        if (millijoules <= 0) {
            return true;
        }
        // The cell counts watt-ticks at 20 per millijoule, so 5 mJ is asked for as 100 in one
        // tick.
        return energy.consumePower(millijoules * 20L, 1);
    }

    /** Whether a supply is currently delivered to this machine. */
    public boolean supplied() {
        return live > 0;
    }

    public State state() {
        // Drawn power is checked first: a machine that ran reports RUNNING or BUFFERED even while
        // its cell is not full.
        if (drawnMilliwatts > 0) {
            return supplied() ? State.RUNNING : State.BUFFERED;
        }
        if (supplied() && !energy.isFull()) {
            return State.CHARGING;
        }
        return energy.isEmpty() ? State.EMPTY : State.IDLE;
    }

    /** Drops the delivery immediately. */
    public void disconnect() {
        suppliedMillivolts = 0;
        suppliedMilliamps = 0;
        window = 0;
        live = 0;
    }

    // --- ElectricLoad ---

    /**
     * Filling draws at least the charge current; otherwise the current tracks the demand
     * (constant power, I = P/V).
     */
    @Override
    public int requestedMilliamps(int sourceMillivolts) {
        // At least one millivolt is assumed, so a dead or negative source cannot divide by zero.
        int mv = Math.max(1, sourceMillivolts);
        long operating = demandMilliwatts * 1000 / mv;
        // A full cell asks only for the operating current; otherwise at least the charge current
        // is asked for to refill it.
        long wanted = energy.isFull() ? operating : Math.max(chargeMilliamps, operating);
        // A tiny source voltage can push the current past the int range, so it is capped at
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, wanted);
    }

    @Override
    public int resistanceMilliohms() {
        int ma = requestedMilliamps(NOMINAL_MILLIVOLTS);
        // No requested current reads as zero resistance instead of dividing by zero.
        if (ma <= 0) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, (long) NOMINAL_MILLIVOLTS * 1000 / ma);
    }

    @Override
    public void acceptElectricity(ElectricSupply supply) {
        // While mirrored, outside deliveries must not overwrite the values set by show.
        if (modelled) {
            return;
        }
        suppliedMillivolts = supply.millivolts();
        suppliedMilliamps = supply.milliamps();
        // A delivery with zero or negative voltage or current closes both windows at once, like
        // disconnect, but the raw values stay stored.
        boolean delivering = supply.millivolts() > 0 && supply.milliamps() > 0;
        window = delivering ? SUPPLY_WINDOW_TICKS : 0;
        live = delivering ? LIVE_TICKS : 0;
    }

    // --- MachinePowerInfo ---

    @Override
    public int supplyMillivolts() {
        // Once the live window runs out the last values are kept but reported as zero.
        return supplied() ? suppliedMillivolts : 0;
    }

    @Override
    public int currentMilliamps() {
        return supplied() ? suppliedMilliamps : 0;
    }

    @Override
    public long powerMilliwatts() {
        return drawnMilliwatts;
    }

    @Override
    public long storedMillijoules() {
        return energy.storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return energy.capacityMillijoules();
    }

    @Override
    public String powerStatus() {
        return state().key();
    }

    public void save(ValueOutput out) {
        // Only the cell and its rounding remainders are saved; supply, windows and demand start
        // from zero after a load.
        out.putLong("energy_mj", energy.storedMillijoules());
        out.putInt("energy_in_remainder", energy.incomingRemainder());
        out.putInt("energy_out_remainder", energy.outgoingRemainder());
    }

    public void load(ValueInput in) {
        energy.setStoredMillijoules(in.getLongOr("energy_mj", 0));
        energy.setRemainders(in.getIntOr("energy_in_remainder", 0), in.getIntOr("energy_out_remainder", 0));
    }

    // --- Mirrored state ---

    /** Sets the cell level directly; while modelled, also notifies the store sink. */
    public void setStoredMillijoules(long millijoules) {
        energy.setStoredMillijoules(millijoules);
        storeWasSet();
    }

    /** The cell level at internal (watt-tick) precision, incoming remainder included. */
    public long storedMilliwattTicks() {
        // This is the inverse of the split in show: 7 mJ with remainder 3 gives 7 * 20 + 3 = 143.
        return energy.storedMillijoules() * 20L + energy.incomingRemainder();
    }

    /** The demand passed to the last run. */
    public long demandMilliwatts() {
        return demandMilliwatts;
    }

    public int suppliedMillivoltsRaw() {
        return suppliedMillivolts;
    }

    public int suppliedMilliampsRaw() {
        return suppliedMilliamps;
    }

    public int windowTicks() {
        return window;
    }

    public int liveTicks() {
        return live;
    }

    /**
     * Mirrors externally modelled state onto this power; deliveries are ignored until
     * {@link #release()}.
     */
    public void show(long storedMilliwattTicks, long demand, long drawn,
                     int millivolts, int milliamps, int windowTicks, int liveTicks) {
        modelled = true;
        // The watt-tick total is split into whole millijoules and a remainder below 20; 143
        // becomes 7 mJ and 3, and the outgoing remainder is cleared.
        energy.setStoredMillijoules(storedMilliwattTicks / 20L);
        energy.setRemainders((int) (storedMilliwattTicks % 20L), 0);
        demandMilliwatts = demand;
        drawnMilliwatts = drawn;
        suppliedMillivolts = millivolts;
        suppliedMilliamps = milliamps;
        window = windowTicks;
        live = liveTicks;
    }

    /** Stops mirroring: deliveries are accepted again. */
    public void release() {
        modelled = false;
    }

    /** Sink notified with the stored watt-ticks whenever the store is set while modelled. */
    public void onStoreSet(LongConsumer setter) {
        storeSet = setter;
    }

    boolean modelled() {
        return modelled;
    }

    /** Pushes the current store to the sink, if one is set and the state is modelled. */
    void storeWasSet() {
        // The sink is only told while mirrored, so normal play never feeds the stored level back
        // outside.
        if (modelled && storeSet != null) {
            storeSet.accept(storedMilliwattTicks());
        }
    }

    public enum State {
        /** Work power paid while supplied. */
        RUNNING,
        /** Work power paid without a live supply. */
        BUFFERED,
        /** Supplied, no work drawn, and the cell not full. */
        CHARGING,
        /** No work drawn and the cell holds some charge. */
        IDLE,
        /** No work drawn and the cell is empty. */
        EMPTY;

        public String key() {
            // Locale.ROOT keeps the key the same on every system locale, e.g. "running".
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
