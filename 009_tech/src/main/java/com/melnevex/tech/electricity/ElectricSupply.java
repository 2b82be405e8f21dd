package com.melnevex.tech.electricity;

/** Voltage, current and power delivered to a node; {@link #OFF} is no supply. */
public record ElectricSupply(int millivolts, int milliamps, long milliwatts, boolean brownout) {
    /**
     * All-zero supply without brownout, used when nothing is delivered.
     */
    public static final ElectricSupply OFF = new ElectricSupply(0, 0, 0, false);
}
