package com.melnevex.tech.computer.bus;

/**
 * A device operation refused, with a short message.
 */
public class DeviceException extends RuntimeException {
    public DeviceException(String message) {
        // The suppression and stack trace are turned off; these are routine refusals shown to
        // scripts, so building a trace would be wasted cost.
        super(message, null, false, false);
    }
}
