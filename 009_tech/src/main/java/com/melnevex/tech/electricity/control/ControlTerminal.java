/*
 * Marker type for anything exposed through the control terminal capability.
 */
package com.melnevex.tech.electricity.control;

public interface ControlTerminal {}
