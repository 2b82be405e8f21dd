package com.melnevex.tech.machine.base;

import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.electricity.MachinePowerInfo;

import java.util.Locale;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The whole electric life of a machine: one internal energy buffer plus the
 * bookkeeping that turns a volts × amps supply into millijoules, and the
 * status derived from the same facts.
 *
 * <p>Work is paid either with {@link #spend} (a flat millijoule price) or by
 * handing {@link #run} the watts wanted this tick and getting back whether it
 * was paid.
 */
public final class MachinePower implements ElectricLoad, MachinePowerInfo {

    /** The assumed voltage for resistance. */
    public static final int NOMINAL_MILLIVOLTS = 24000;

    public static final int SUPPLY_WINDOW_TICKS = 5;
    /**
     * LIVE_TICKS outlasts the supply window by two ticks, so status keeps showing "supplied"
     * briefly after the power stops counting.
     */
    public static final int LIVE_TICKS = 7;

    public enum State {
        RUNNING,
        BUFFERED,
        CHARGING,
        IDLE,
        EMPTY;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final EnergyBuffer energy;
    private final int chargeMilliamps;
    private int suppliedMillivolts;
    private int suppliedMilliamps;
    private int window;
    private int live;
    private long demandMilliwatts;
    private long drawnMilliwatts;

    public MachinePower(long capacityMillijoules, int chargeMilliamps) {
        this.energy = new EnergyBuffer(capacityMillijoules);
        this.chargeMilliamps = chargeMilliamps;
    }

    /** One tick of draw: settles the incoming supply against the demand; if unpaid, the supply only charges the buffer. */
    public boolean run(long milliwatts) {
        // Volts times amps in milli units needs dividing by 1000 once: 24000 mV × 2000 mA / 1000 =
        // 48000 mW.
        long in = window > 0 ? (long) suppliedMillivolts * suppliedMilliamps / 1000L : 0L;
        // The supply counts for SUPPLY_WINDOW_TICKS runs after the last acceptElectricity call and
        // then reads as zero until fed again.
        if (window > 0) window--;
        if (live > 0) live--;
        demandMilliwatts = Math.max(0L, milliwatts);
        // When the demand cannot be paid, nothing is drawn for work and the whole incoming power
        // goes to charging instead.
        boolean paid = energy.settlePower(in, demandMilliwatts, 1);
        if (!paid) energy.receivePower(in, 1);
        drawnMilliwatts = paid ? demandMilliwatts : 0L;
        return paid;
    }

    /** Pays a whole flat price from the buffer at once. */
    public boolean spend(long millijoules) {
        // Zero or negative prices cost nothing and always succeed.
        if (millijoules <= 0) return true;
        // The price is handed to the buffer multiplied by 20, the tick rate, so one call pays it
        // in full within a single tick.
        return energy.consumePower(millijoules * 20L, 1);
    }

    /** Whether a source fed this machine recently. */
    public boolean supplied() {
        return live > 0;
    }

    public State state() {
        // Drawing power counts as RUNNING while a source is live and BUFFERED when it is paid from
        // storage alone.
        if (drawnMilliwatts > 0L) return supplied() ? State.RUNNING : State.BUFFERED;
        if (supplied() && !energy.isFull()) return State.CHARGING;
        return energy.isEmpty() ? State.EMPTY : State.IDLE;
    }

    public void disconnect() {
        suppliedMillivolts = 0;
        suppliedMilliamps = 0;
        window = 0;
        live = 0;
    }

    // What this machine asks of its source: the current its demand needs, and
    // while the buffer is not full at least the machine's charge current.

    @Override
    public int requestedMilliamps(int sourceMillivolts) {
        // Floored at 1 mV to avoid dividing by zero when the source reports no voltage.
        int mv = Math.max(1, sourceMillivolts);
        long operating = demandMilliwatts * 1000L / mv;
        // While not full, at least the charge current is requested even with zero demand, so an
        // idle machine still fills up.
        long wanted = energy.isFull() ? operating : Math.max(chargeMilliamps, operating);
        return (int) Math.min(Integer.MAX_VALUE, wanted);
    }

    @Override
    public int resistanceMilliohms() {
        int ma = requestedMilliamps(NOMINAL_MILLIVOLTS);
        // Zero requested current reports zero resistance rather than dividing by zero.
        if (ma <= 0) return 0;
        // Ohm's law at the nominal voltage: 24000 mV × 1000 / 2000 mA = 12000 milliohms.
        return (int) Math.min(Integer.MAX_VALUE, (long) NOMINAL_MILLIVOLTS * 1000L / ma);
    }

    @Override
    public void acceptElectricity(ElectricSupply supply) {
        suppliedMillivolts = supply.millivolts();
        suppliedMilliamps = supply.milliamps();
        boolean delivering = supply.millivolts() > 0 && supply.milliamps() > 0;
        // A supply with zero volts or zero amps clears both counters at once, ending the supply
        // immediately.
        window = delivering ? SUPPLY_WINDOW_TICKS : 0;
        live = delivering ? LIVE_TICKS : 0;
    }

    @Override
    public int supplyMillivolts() {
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
        out.putLong("energy_mj", energy.storedMillijoules());
        out.putInt("energy_in_remainder", energy.incomingRemainder());
        out.putInt("energy_out_remainder", energy.outgoingRemainder());
    }

    public void load(ValueInput in) {
        energy.setStoredMillijoules(in.getLongOr("energy_mj", 0L));
        energy.setRemainders(in.getIntOr("energy_in_remainder", 0), in.getIntOr("energy_out_remainder", 0));
    }

    public void setStoredMillijoules(long millijoules) {
        energy.setStoredMillijoules(millijoules);
    }
}
