package com.melnevex.tech.computer.bus;

import java.util.List;

/**
 * Something a computer can call operations on. A host asks a device what it is
 * ({@link #info()}), what it can be asked to do ({@link #ops()}), and then
 * invokes operations by name with arguments.
 */
public interface Device {

    DeviceInfo info();

    /** Static operation specs. */
    List<OpSpec> ops();

    /**
     * Invoke an operation by name.
     *
     * @throws DeviceException with a short message for bad usage.
     */
    Object call(String op, List<Object> args) throws DeviceException;

    /** Rename the device; by default a device cannot be renamed. */
    default String rename(String name) {
        // Throws rather than returning, so a script that renames a fixed device gets a refusal
        // message.
        throw new DeviceException("this device cannot be renamed");
    }
}
