package com.melnevex.tech.electricity;

/** A block that draws current supplied by {@link ElectricSource}s. */
public interface ElectricLoad extends ElectricNode {
    /**
     * Resistance in milliohms; 1000 is one ohm.
     */
    int resistanceMilliohms();

    /**
     * Current wanted at the supplied voltage, in milliamps.
     */
    int requestedMilliamps(int suppliedMillivolts);

    /** Receives the supply delivered to this load. */
    void acceptElectricity(ElectricSupply supply);
}
