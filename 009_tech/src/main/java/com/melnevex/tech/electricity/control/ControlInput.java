/*
 * A terminal that draws control current and receives the solved signal.
 */
package com.melnevex.tech.electricity.control;

public interface ControlInput extends ControlTerminal {
    int resistanceOhms();

    int requestedMicroamps(int outputMillivolts);

    void acceptControl(ControlSignal signal);
}
