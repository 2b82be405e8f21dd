package com.melnevex.tech.electricity;

/** A load that can also discharge back into the network. */
public interface ElectricStorage extends ElectricLoad, ElectricSource {
    /** How much current this storage would like to inject back into the network. */
    int dischargeMilliamps(int networkMillivolts);

    /** Discharges the allocated current at the given supply. */
    void discharge(ElectricSupply supply, int allocatedMilliamps);
}
