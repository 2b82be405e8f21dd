package com.melnevex.tech.travel.waterlift;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Judges whether standing water sources can supply the head: they count as
 * natural only if there is at least one and none holds its water below the
 * needed height.
 */
public final class NaturalHead {

    public enum Kind {
        PUMP,
        TANK
    }

    /** A water source and the height of its water. */
    public record Source(Kind kind, BlockPos pos, int waterY) {}

    /** Whether the sources suffice, the lowest one that falls short, and how many there were. */
    public record Verdict(boolean natural, @Nullable Source low, int sources) {}

    private NaturalHead() {}

    public static Verdict judge(int needY, List<Source> sources) {
        Source low = null;
        for (Source s : sources) {
            // Keeps only the lowest source below the needed height; sources at or above it never
            // count as low.
            if (s.waterY() < needY && (low == null || s.waterY() < low.waterY())) {
                low = s;
            }
        }
        // An empty list is never natural, though low is null too.
        return new Verdict(!sources.isEmpty() && low == null, low, sources.size());
    }
}
