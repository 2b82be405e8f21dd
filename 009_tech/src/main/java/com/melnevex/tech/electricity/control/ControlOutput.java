/*
 * A terminal that drives control wire with a voltage and a current limit.
 */
package com.melnevex.tech.electricity.control;

public interface ControlOutput extends ControlTerminal {
    int outputMillivolts();

    int maximumMicroamps();

    boolean outputEnabled();
}
