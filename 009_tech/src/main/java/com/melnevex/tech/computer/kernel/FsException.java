package com.melnevex.tech.computer.kernel;

/**
 * A failed filesystem or desktop operation. The message is user-facing.
 */
public final class FsException extends RuntimeException {
    /**
     * Lean: carries its message only, with no cause, suppression or stack trace.
     * @param message the user-facing error text.
     */
    public FsException(String message) {
        // No stack trace is filled in, since the message is all a user sees.
        super(message, null, false, false);
    }
}
