package com.melnevex.magic.glyph;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * What an effect costs: nothing, nothing with a note, a fixed amount of work up
 * front, or an estimate per target. A quote may carry a multiplier with its cause,
 * a refusal, and notes on what it leaves behind.
 */
public record Quote(
        Quote.Kind kind,
        double work,
        @Nullable Component note,
        double multiplier,
        @Nullable Component cause,
        @Nullable Component refusal,
        List<Component> leaves) {
    public enum Kind { NONE, FREE, WORK, PER_TARGET }

    /**
     * The shared empty quote: no work, multiplier 1.0.
     */
    public static final Quote NONE = new Quote(Kind.NONE, 0, null, 1.0, null, null, List.of());

    public Quote {
        // Copied, so the notes cannot change after construction.
        leaves = List.copyOf(leaves);
        // Negative work is raised to 0.
        work = Math.max(0.0, work);
    }

    public static Quote none() {
        return NONE;
    }

    public static Quote free(@Nullable Component note) {
        return new Quote(Kind.FREE, 0, note, 1.0, null, null, List.of());
    }

    /** Negligible work counts as free. */
    public static Quote work(double tuft, @Nullable Component note) {
        // 1e-6 and under counts as free: 0.0000005 gives a FREE quote.
        return tuft <= 1e-6 ? free(note) : new Quote(Kind.WORK, tuft, note, 1.0, null, null, List.of());
    }

    /** An estimate paid per target rather than up front. */
    public static Quote perTarget(double estimate, @Nullable Component note) {
        // Estimate is stored as work but upFront() ignores it.
        return new Quote(Kind.PER_TARGET, estimate, note, 1.0, null, null, List.of());
    }

    /**
     * Multiplies the quote's multiplier. Successive calls compound. A {@code null}
     * cause keeps the one already standing.
     */
    public Quote times(double multiplier, @Nullable Component cause) {
        // Compounds: times(2) then times(1.5) gives 3.0.
        return new Quote(kind, work, note, this.multiplier * multiplier,
                cause != null ? cause : this.cause, refusal, leaves);
    }

    public Quote refuse(Component why) {
        return new Quote(kind, work, note, multiplier, cause, why, leaves);
    }

    /** Replaces the notes on what the effect leaves behind. */
    public Quote leaves(Component... what) {
        // Replaces, not appends; no arguments clears the notes.
        return new Quote(kind, work, note, multiplier, cause, refusal, List.of(what));
    }

    /** The work paid before the word runs; only WORK quotes have any. */
    public double upFront() {
        // PER_TARGET work stays out of the up-front total.
        return kind == Kind.WORK ? work : 0.0;
    }

    public boolean refused() {
        // Any refusal marks the quote refused, whatever its kind.
        return refusal != null;
    }
}
