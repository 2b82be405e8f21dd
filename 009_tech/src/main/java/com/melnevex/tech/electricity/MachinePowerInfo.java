/*
 * Read-only power figures and a status text that a machine reports.
 */
package com.melnevex.tech.electricity;

public interface MachinePowerInfo {
    int supplyMillivolts();
    int currentMilliamps();
    long powerMilliwatts();
    long storedMillijoules();
    long capacityMillijoules();
    String powerStatus();
}
