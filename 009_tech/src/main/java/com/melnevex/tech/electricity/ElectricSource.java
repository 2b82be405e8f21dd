package com.melnevex.tech.electricity;

/** A block that contributes volts and a current limit to a network. */
public interface ElectricSource extends ElectricNode {
    /**
     * Output in millivolts; 1000 is one volt.
     */
    int sourceMillivolts();

    int maximumMilliamps();

    /**
     * A disabled source provides nothing.
     */
    boolean sourceEnabled();
}
