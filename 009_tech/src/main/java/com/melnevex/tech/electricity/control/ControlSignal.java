/*
 * Values delivered to an input; OFF is all zero, and CONFLICT sets both flags.
 */
package com.melnevex.tech.electricity.control;

public record ControlSignal(int millivolts, int microamps, long microwatts, boolean brownout, boolean conflict) {
    public static final ControlSignal OFF = new ControlSignal(0,0,0,false,false);
    public static final ControlSignal CONFLICT = new ControlSignal(0,0,0,true,true);
}
