package com.melnevex.core.dev;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * A LAN hook for development, beside the other dev tools: off unless the system property
 * {@value #PROPERTY} is set. No file in this tree says what the hook did, so it opens nothing;
 * switched on, it only says so in the log.
 */
public final class DevLan {
    /** Set to {@code true} to ask for the LAN dev hook. */
    public static final String PROPERTY = "melnevex.devlan";

    private static final Logger LOGGER = LogUtils.getLogger();

    private DevLan() {
    }

    /** Whether the hook was asked for. */
    public static boolean enabled() {
        return Boolean.getBoolean(PROPERTY);
    }

    /** Called once while the core mod is constructed. */
    public static void install() {
        if (enabled()) {
            LOGGER.warn("{} is set, but the LAN dev hook has no behaviour in this build; nothing is opened", PROPERTY);
        }
    }
}
