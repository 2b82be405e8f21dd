package com.melnevex.core.tier;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The ten technology tiers, T1 to T10. A tier's number is its position from 1, which is what
 * blocks, menus and saved data carry.
 */
public enum Tier {
    /**
     * Declaration order is load-bearing: number() and the TRIM colour both come from ordinal(), so
     * reordering changes the numbers blocks, menus and saved data carry.
     */
    T1, T2, T3, T4, T5, T6, T7, T8, T9, T10;

    /**
     * Cached once, because values() hands back a new array on every call; of and clamp index this
     * one.
     */
    private static final Tier[] ALL = values();

    /** Each tier's trim colour (ARGB), from the wooden first to the last. */
    private static final int[] TRIM = {
        0xFF8B6A3E, 0xFFC8743A, 0xFFB08D3C, 0xFF9AA3AD, 0xFF6F8FA8,
        0xFFD4B24C, 0xFF4FA3E0, 0xFF7E5BD6, 0xFF3FD8B0, 0xFFE8E8F0};

    /** A tier's colours: its trim, and the trim lightened for text on dark panels. */
    public record Style(int trim, int trimLight) {}

    /** "Tier N", as tooltips and screens show it. */
    public MutableComponent label() {
        return Component.translatable("tier.melnevex_core.label", number());
    }

    /** The id of the tier's age, as lang keys name it: t1 to t10. */
    public String ageId() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The name of the tier's age. */
    public MutableComponent age() {
        return Component.translatable("tier.melnevex_core.age." + ageId());
    }

    public Style style() {
        // TRIM needs exactly one entry per tier, in declaration order; a tier added without a
        // colour throws here.
        int trim = TRIM[ordinal()];
        // Halfway to white, channel by channel, keeping the alpha.
        int light = trim & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            // >> binds before &, so this is one 8-bit channel. The loop stops below 24, so alpha
            // is never lightened.
            int c = trim >> shift & 0xFF;
            // Example: channel 0x3E (62) becomes 62 + 193/2 = 62 + 96 = 158, or 0x9E.
            light |= (c + (255 - c) / 2) << shift;
        }
        return new Style(trim, light);
    }

    /** The tier after this one; empty after T10. */
    public Optional<Tier> next() {
        return of(number() + 1);
    }

    /** Whether this tier comes after {@code other}. */
    public boolean isAbove(Tier other) {
        // Strictly after, so a tier is never above itself.
        return ordinal() > other.ordinal();
    }

    /** The tier's number, 1 to 10. */
    public int number() {
        return ordinal() + 1;
    }

    /** The tier with this number, or empty when the number is outside 1 to 10. */
    public static Optional<Tier> of(final int number) {
        return number < 1 || number > ALL.length ? Optional.empty() : Optional.of(ALL[number - 1]);
    }

    /** The tier with this number, the nearest one when the number is out of range. */
    public static Tier clamp(final int number) {
        // Example: 0 or less gives T1, and 11 or more gives T10.
        return ALL[Math.clamp(number, 1, ALL.length) - 1];
    }
}
