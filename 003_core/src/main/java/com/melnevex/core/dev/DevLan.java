package com.melnevex.core.dev;

/**
 * The development LAN hook that the core mod installs while it is constructed. No file in this
 * tree says what the hook does, so it opens nothing and does no networking.
 */
public final class DevLan {
    /**
     * Holds only statics and is never instantiated.
     */
    private DevLan() {
    }

    /** Called once while the core mod is constructed. */
    public static void install() {
    }
}
