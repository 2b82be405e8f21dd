package com.melnevex.tech.electricity;

/**
 * What the grid last delivered to a load, kept for a few ticks after (the grid does not deliver
 * every tick): the supply a machine's {@link ElectricLoad} accepted, read back while it lasts.
 */
public final class SupplyWindow {

    private final int windowTicks;
    private int millivolts, milliamps, ticks;

    public SupplyWindow(int windowTicks) {
        this.windowTicks = windowTicks;
    }

    /** Keeps a live supply for the window; a dead one (no volts or no amps) changes nothing. */
    public void accept(ElectricSupply supply) {
        if (supply.millivolts() <= 0 || supply.milliamps() <= 0) return;
        millivolts = supply.millivolts();
        milliamps = supply.milliamps();
        // Each live delivery restarts the full window rather than adding to what is left.
        ticks = windowTicks;
    }

    public boolean open() {
        return ticks > 0;
    }

    public int millivolts() {
        return ticks > 0 ? millivolts : 0;
    }

    public int milliamps() {
        return ticks > 0 ? milliamps : 0;
    }

    /** The power of the kept supply, whether or not the window is still open. */
    public long milliwatts() {
        // The product is in microwatts; dividing by 1,000 gives milliwatts, e.g. 24,000 mV × 500
        // mA / 1,000 = 12,000 mW. The long cast keeps the product from overflowing int.
        return (long) millivolts * milliamps / 1_000;
    }

    /** One tick of the window passes. */
    public void countDown() {
        if (ticks > 0) ticks--;
    }

    /** While the window is open, one tick of the supply goes into {@code energy} and the window counts down. */
    public void feed(EnergyBuffer energy) {
        // A closed window feeds nothing, even though milliwatts() still reports the kept supply.
        if (ticks <= 0) return;
        energy.receivePower(milliwatts(), 1);
        ticks--;
    }
}
