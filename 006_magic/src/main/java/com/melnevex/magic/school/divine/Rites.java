package com.melnevex.magic.school.divine;

import com.melnevex.core.time.LocalTime;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * The rite hours: dawn, dusk and midnight, by the local time at a shrine. An offering made in a
 * rite hour counts double.
 */
public final class Rites {

    /** A rite hour; NONE outside them, and always under a fixed sky. */
    public enum Hour {
        /**
         * NONE holds no time span; holds() is always false for it.
         */
        NONE(-1, -1),
        /**
         * Dawn runs to the very end of the day: 23000 up to 23999.
         */
        DAWN(23000, 24000),
        DUSK(11500, 13500),
        MIDNIGHT(17500, 18500);

        private final int from;
        private final int to;

        Hour(int from, int to) {
            this.from = from;
            this.to = to;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Whether the time of day (0-23999) falls in this hour; the start counts, the end not. */
        public boolean holds(int timeOfDay) {
            // Half-open range: for example DUSK holds 11500 through 13499 but not 13500.
            return this != NONE && timeOfDay >= from && timeOfDay < to;
        }
    }

    /** The rite hour at a place now. */
    public static Hour at(Level level, BlockPos pos) {
        // A dimension with a fixed time has no rite hours.
        if (level.dimensionType().hasFixedTime()) return Hour.NONE;
        // Local time is taken at the block's centre, by its x coordinate.
        return of(LocalTime.timeOfDay(level, pos.getX() + 0.5));
    }

    /** The rite hour at a time of day. */
    public static Hour of(int timeOfDay) {
        // The hours do not overlap, so at most one can hold and their order does not matter.
        for (Hour h : Hour.values()) {
            if (h.holds(timeOfDay)) return h;
        }
        return Hour.NONE;
    }

    private Rites() {}
}
