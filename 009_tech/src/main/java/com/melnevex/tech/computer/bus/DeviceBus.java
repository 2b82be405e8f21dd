package com.melnevex.tech.computer.bus;

import java.util.List;

/**
 * The devices a host can see.
 */
@FunctionalInterface
public interface DeviceBus {

    /** A bus that sees nothing. */
    DeviceBus NONE = List::of;

    /**
     * Devices seen by the host; NONE always answers with an empty immutable list.
     */
    List<Device> devices();
}
