package com.melnevex.core.illness;

import java.util.Locale;

/**
 * How an illness moves.
 */
public enum Route {

    BITE,
    AIR,
    FOOD,
    SPORES,
    MAGIC;

    /** Lowercase id form. */
    public String id() {
        // ROOT locale keeps ids the same on every system locale.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The translation key for this route. */
    public String langKey() {
        return "melnevex_core.illness.route." + id();
    }
}
